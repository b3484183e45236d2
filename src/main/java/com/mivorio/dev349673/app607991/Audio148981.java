/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and lets a track be set as a ringtone, notification or alarm sound, shared,
 * inspected or cached. Playback runs in AudioService and cache bookkeeping in AudioCacheService;
 * both are bound in onStart and unbound in onStop, and their state comes back as local broadcasts
 * that the inner receivers turn into UI updates. The playlist is built from resource arrays or is
 * loaded and expanded by Audio148981_PlaylistManager, whose broadcasts replace the playlist field
 * and hand it to the player. Track details come from background tasks that report through weakly
 * held listeners into a managed dialog.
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

import com.mivorio.dev349673.app607991.AudioService.PlaybackState;
import com.mivorio.dev349673.app607991.Playlist.RepeatMode;
import com.mivorio.dev349673.app607991.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Audio148981 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material" key
     * whether a parent screen can be navigated to.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 as a "not yet resolved" marker; onCreate replaces it with AppInfo.getThemeId,
     * and the share paths pass it to AppInfo.getAppName for the fallback text.
     */
    int defaultColor = -1;
    /**
     * Holds the last toolbar swatch color that was not -1, as applied to the music control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Created in onCreate; playTrack, updateSeekBar, onClick and the receivers call
     * listView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true when the framework asks to retain a non-configuration instance and reset to false
     * in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded and is carried across recreation in the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu has been created with a refresh item; showRefreshItem and
     * hideRefreshItem test it before expanding or collapsing the action view.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Index from the "AutoPlayTrack" intent extra, -1 when absent; it is consumed once by
     * refreshList or by the playback connection, whichever finds both a playlist and a service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources describe a list that Audio148981_PlaylistManager must load or
     * expand; onRestart and onStop only reload or save when it is set.
     */
    private boolean playlistExpandable;
    private CacheApi cacheRequest;
    /**
     * Remembers which sound type a pending permission request is for (1 ringtone, 2 notification,
     * 3 alarm); -1 means no request is pending, and every cancel or finish path resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * List position whose track the pending permission request will set as a sound; -1 together
     * with permissionRequestCode means nothing is pending.
     */
    private int permissionItemId = -1;

    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
     * after the next layout in onPrepareDialog; fresh results reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled before showDialog(TRACK_INFO_DIALOG) and read by
     * onPrepareDialog, where an empty or null value hides that section; all of them survive
     * recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Track whose details are being fetched; saved as a parcelable so a recreated activity can
     * restart the fetch from onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it; the listeners clear it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Last value recorded for a live stream, compared by isDifferentHtml to decide whether a new
     * metadata fetch is needed; volatile so a write from a listener callback is visible to the UI
     * thread.
     */
    volatile String lastHtml;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyTheme with the resolved accent color; it tints the play, pause, previous
     * and next buttons, the time labels, the title and an active shuffle or repeat icon.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat icons, derived in applyTheme from the toolbar theme's
     * secondary color.
     */
    private int iconColor = -536870913;

    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; nearly every playback
     * action checks it for null because the bind completes asynchronously.
     */
    private AudioService playerService;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called so onStart and playTrack do not bind twice while the connection is
     * pending, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a non-null field means a live registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * This flag and the other *Allowed flags gate the matching context menu entries and actions;
     * none of them is changed in this class.
     */
    private boolean alarmAllowed = true;

    /**
     * Cache binding mirrors the playback binding: cacheBindRequested guards against a second
     * bindService call before onServiceConnected sets cacheBound.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * On connection it unwraps the service from the binder's weak reference, selects the cache
     * files and starts a CacheSyncTask to reconcile cache entries with the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The file names are set before the sync task starts so the task works on the loaded
            // cache data.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio148981_cache.dat");
            // The task's activity field must be set before execute because doInBackground reads
            // the playlist, the player and the cache service through it.
            infoTask = new CacheSyncTask();
            infoTask.activity = Audio148981.this;
            infoTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset here; cacheService keeps its last value, so code that
            // checks cacheService for null still sees the old reference.
            cacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Cancelled and cleared in onStop; a new one is created each time the cache service connects.
     */
    private CacheSyncTask infoTask;

    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    /**
     * Mirror of the text shown in the title view, written by setTrackTitle; code compares it with
     * the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Toggled by each blinkTask tick; the current-time label is shown when it was true and hidden
     * when it was false.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that builds the activity, so Runnables posted through it run on the UI
     * thread even when the poster is a task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Remembers a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshItem.
     */
    private boolean startProgressWhenReady;
    /**
     * On connection it refreshes the controls, restarts the paused blink, reconciles the
     * activity's playlist with the service's and consumes any pending auto-play or refresh
     * request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Runs before the playlist reconciliation below, so it reflects the service's state as
            // it was when the bind completed.
            updateSeekBar();

            // When the service is paused on this list, the time label blinks.
            if (playerService != null && isPlayingPlaylist()) {
                PlaybackState playbackState = playerService.getPlaybackState();

                if (playbackState == PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && playerService != null) {
                Playlist bPlaylist = playerService.getPlaylist();

                // An empty service gets this list with auto-start off, so binding alone does not
                // start playback.
                if (bPlaylist == null || bPlaylist.size() == 0) {
                    // give the service our playlist if it has none yet
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoStart(false);
                }
                else if (playlist.isSameAs(bPlaylist)) {
                    playlist = bPlaylist;
                    playerService.startIndex = 0;
                    playerService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(bPlaylist);
                    }
                }

                // Auto-play starts the requested track only when the service is stopped or holds a
                // different list, so a track already playing from this list is not restarted; the
                // request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (playerService.isStopped() || !playlist.isSameAs(playerService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true here, so onStart does not rebind until onStop has cleared
            // it.
            serviceBound = false;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio148981_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        boolean result = activityHelper.isReachable(this,"material");

        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);

        return classes;
    }

    /**
     * The empty body keeps the superclass handling from running when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * True only when storage is mounted read-write; a read-only mount reports a different state
     * string and fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * onResult passes the item's uri as the html value when the lookup returned no info, and null
     * otherwise; recording the uri lets isDifferentHtml skip a fresh fetch when the same stream is
     * asked for again.
     */
    static class StreamListener implements StreamMetadataListener { @Override public void onResult(ShoutcastInfo info) { gotStreamMetadata(info == null ? item.uri : null, info); }
        private WeakReference<Audio148981> weakThis;
        AudioItem item;

        /**
         * With a null activity weakThis stays null and every callback does nothing; the weak
         * reference keeps a slow task from holding a destroyed activity.
         */
        StreamListener(Audio148981 activity, AudioItem item) {
            if (activity != null) {
                this.weakThis = new WeakReference<Audio148981>(activity);
            }
            this.item = item;
        }

        
        public void gotStreamMetadata(final String html, final ShoutcastInfo info) {
            Audio148981 activity = (weakThis != null) ? weakThis.get() : null;

            if (activity != null) {
                // Only a non-empty value replaces lastHtml, so a successful lookup (which passes
                // null) keeps the previous value.
                if (html != null && html.length() > 0) {
                    activity.lastHtml = html;
                }

                activity.showTrackInfo(item, info);
            }
        }
    }

    /**
     * Receives file or asset metadata from a TrackInfoTask and switches to the UI thread before
     * touching dialogs.
     */
    static class FileListener implements TrackInfoTask.Listener {
        private WeakReference<Audio148981> weakThis;
        AudioItem item;

        FileListener(Audio148981 activity, AudioItem item) {
            if (activity != null) {
                this.weakThis = new WeakReference<Audio148981>(activity);
            }
            this.item = item;
        }

        @Override
        public void onTrackInfo(final FileInfo info) {
            final Audio148981 activity = (weakThis != null) ? weakThis.get() : null;

            if (activity != null) {
                // runOnUiThread is needed because the callback's thread is not guaranteed to be
                // the UI thread, and dialogs may only be changed there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.pendingTask = null;
                        activity.pendingItem = null;
                        // Removing the progress dialog before showing the info dialog keeps the
                        // two from stacking.
                        activity.removeDialog(PENDING_INFO_DIALOG);

                        activity.trackInfoTitle = item.title;
                        activity.trackInfoShoutcast = "";
                        // A null info leaves artist, album and year empty, which onPrepareDialog
                        // turns into hidden sections.
                        activity.trackInfoArtist = (info != null) ? info.artist : "";
                        activity.trackInfoAlbum = (info != null) ? info.album : "";
                        activity.trackInfoYear = (info != null) ? info.year : "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Posted when an asset cannot be opened; it shows the info dialog with only the title and
     * description from the item.
     */
    static class FileFailure implements Runnable {
        WeakReference<Audio148981> weakThis;
        AudioItem item;
        FileFailure(Audio148981 activity, AudioItem item) {
            this.weakThis = (activity != null) ? new WeakReference<Audio148981>(activity) : null;
            this.item = item;
        }

        @Override
        public void run() {
            Audio148981 activity = (weakThis != null) ? weakThis.get() : null;

            if (activity != null) {
                activity.removeDialog(PENDING_INFO_DIALOG);
                activity.trackInfoTitle = item.title;
                activity.trackInfoShoutcast = "";
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(TRACK_INFO_DIALOG);
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared without a pending item; running it through the
     * handler removes the dialog after onPrepareDialog returns instead of while it is being
     * prepared.
     */
    static class MissingItem implements Runnable {
        WeakReference<Audio148981> weakThis;
        MissingItem(Audio148981 activity) {
            this.weakThis = (activity != null) ? new WeakReference<Audio148981>(activity) : null;
        }

        @Override
        public void run() {
            Audio148981 activity = (weakThis != null) ? weakThis.get() : null;

            if (activity != null) {
                activity.removeDialog(PENDING_INFO_DIALOG);
                activity.showingTrackInfo = false;
            }
        }
    }

    /**
     * Turns SetRingtoneService results into toasts: success names the sound type, defaulting to
     * ringtone when the extra is missing, and an error shows the service's message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies playlist manager results: LOADED and EXPANDED replace the playlist and sync it to
     * the player, NOT_LOADED falls back to expanding, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying ends up true when the service has no playlist or holds one equivalent
                // to the current list, meaning the service should follow the replacement; it can
                // only be true when playerService is not null.
                boolean wasPlaying = false;

                if (playerService != null) {
                    Playlist oldPlaylist = playerService.getPlaylist();

                    if (oldPlaylist == null || oldPlaylist.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }

                // Modes are read before the field is replaced so the saved user choice carries
                // over onto the newly loaded list.
                RepeatMode repeatChoice = getRepeatMode();
                ShuffleMode shuffleChoice = getShuffleMode();

                Playlist tempList = Audio148981_PlaylistManager.getCurrentPlaylist();

                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatChoice;
                    playlist.shuffleMode = shuffleChoice;

                    // syncServicePlaylist moves the current index and playback state over before
                    // the list is redrawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once; the EXPANDED branch skips this
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restarts the paused blink, since a freshly loaded list may be the one the
                    // service has paused.
                    if (playerService != null && isPlayingPlaylist()) {
                        PlaybackState playbackState = playerService.getPlaybackState();

                        if (playbackState == PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;

                if (playerService != null) {
                    Playlist oldPlaylist = playerService.getPlaylist();

                    if (oldPlaylist == null || oldPlaylist.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }

                RepeatMode repeatChoice = getRepeatMode();
                ShuffleMode shuffleChoice = getShuffleMode();
                Playlist tempList = Audio148981_PlaylistManager.getCurrentPlaylist();

                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatChoice;
                    playlist.shuffleMode = shuffleChoice;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the refresh progress never
                // stays on after an expansion attempt.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");

                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException if the extra is not the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Declared but not registered in onStart; its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service is playing
     * this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist are dropped so they do not overwrite this
            // screen's controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                int player = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the state extra is missing from the
                // enum or null.
                PlaybackState state = PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops the blink
                    // and resets progress to 0:00.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and starts blinking the time label.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // The title is blanked only when it holds real text; the no_track
                        // placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Redraws every row so per-track play state indicators match the new state.
                RecyclerView.Adapter adapter = listView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the bar's max, which
                    // updateSeekBar sets from the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string; for example, a stopped service whose
                // title view shows "Song" gets an empty title instead of the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (playerService != null) {
                    PlaybackState state = playerService.getPlaybackState();

                    if (state == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                // Errors reuse the title slot instead of a dialog; a null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Delay in milliseconds between progressUpdater polls of the playback position.
     */
    private static final long UPDATE_FREQUENCY = 1000L;

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog; other ids go to the
     * superclass.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PENDING_INFO_DIALOG = 3;

    /**
     * Null or empty text shows nothing; otherwise the shared Toast is created once and its text
     * replaced.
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
     * Null gives false; otherwise true when the value differs from lastHtml, so with lastHtml "x",
     * "x" gives false and "y" gives true.
     */
    private boolean isDifferentHtml(String html) {
        boolean result = (html != null && !html.equals(lastHtml));

        return result;
    }

    /**
     * Builds an empty playlist with the fixed key and current modes, publishes it through the
     * manager's static setter and asks the manager service to fill it from the resource arrays;
     * the receiver's PLAYLIST_EXPANDED branch reads the result back with getCurrentPlaylist.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio148981_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same key as the non-expandable path in onCreate, so both paths give the list the same
        // identity.
        expander.key = "Audio148981/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist playlist = expander.build();

        // The playlist goes through a static setter because the intent carries only resource ids
        // and options.
        Audio148981_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", R.array.Audio148981_track_files);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio148981_track_titles);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio148981_track_descriptions);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio148981_track_types);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio148981_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress now, or defers it until the menu exists.
        showRefreshItem();
    }

    /**
     * Stores the pending sound request and asks the user to open the system write-settings screen;
     * the answer comes back to onActivityResult with request code 50, which resumes
     * checkPermissionAndSetSound.
     */
    private void requestWriteSettingsPermission(int checkId, int position) {
        this.permissionRequestCode = checkId;
        this.permissionItemId = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any button other than positive, like a cancel, drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        };

        showConfirmDialog(message, onClick, onCancel);
    }

    private boolean canWriteSettings() {
        // Below API 23 write-settings is granted at install time, and Settings.System.canWrite
        // only exists from 23, so older versions report true.
        boolean result = (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;

        return result;
    }

    /**
     * checkId (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code so
     * onRequestPermissionsResult can map the grant back to the sound type.
     */
    private void checkPermissionAndSetSound(int checkId, int position) {
        this.permissionRequestCode = checkId;
        this.permissionItemId = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With storage permission already granted the sound is set at once and the pending request
        // is cleared; an unknown checkId sets nothing.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (checkId) {
                case 1:
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;

            }

            this.permissionRequestCode = -1;
            this.permissionItemId = -1;
        }
        else {
            // When the system says a rationale is due, a confirm dialog explains first and the
            // positive button asks for the permission using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio148981.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                };

                showConfirmDialog(message, onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, checkId);
            }
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; cancelling with
     * back or outside touch goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClick);
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Asks the manager to load the saved JSON; maxAge is in milliseconds, and onCreate passes 0
     * while track info is shown or being fetched and 86400000 (24 hours) otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.action.LOAD", null, this, Audio148981_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio148981_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service and carries the service's current track and playback state
     * over, unless the service is busy with an unrelated list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist sPlaylist = playerService.getPlaylist();

            if (sPlaylist != null) {
                Playlist.verifyState();

                // When the service list neither matches the playlist field nor is equivalent to
                // newPlaylist, the method returns without touching the service.
                if (!sPlaylist.matches((Object) playlist)) {
                    if (!sPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // transfer current play state
                    int playIndex = sPlaylist.getCurrentIndex();

                    // The index is recomputed when the service list has no current index or its
                    // item differs from what the service is playing; the item is found in
                    // newPlaylist by identity, then by uri.
                    if (playIndex == -1 || !AudioItem.areSame(sPlaylist.getItem(playIndex), playerService.getCurrentItem())) {
                        AudioItem item = playerService.getCurrentItem();

                        if (item != null) {
                            // For example, if the service plays "b.mp3" and newPlaylist holds it
                            // at index 4, playIndex becomes 4; if neither lookup finds it,
                            // playIndex stays -1 and the index is left unchanged.
                            playIndex = newPlaylist.indexOf(item);

                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            playIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // Copied whenever the service had a list, even when the index transfer above was
                // skipped.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }

            // The service is handed the list with a start index of 0 whether or not it had a list
            // before.
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the path the service reports for it.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * -1 means resolve the accent from the toolbar theme's primary color; if the theme attribute
     * is missing, accentColor keeps its previous value.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (attr != 0) {
                this.accentColor = color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        else {
            this.accentColor = color;
        }

        // iconColor starts equal to the accent and is replaced by the theme's secondary color when
        // the toolbar theme resolves.
        iconColor = this.accentColor;

        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (attr != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), this.accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);

        if (currentText != null) {
            currentText.setTextColor(this.accentColor);
        }

        ImageView prevText = (ImageView) findViewById(R.id.prev);

        if (prevText != null) {
            prevText.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextText = (ImageView) findViewById(R.id.next);

        if (nextText != null) {
            nextText.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleText = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleText != null) {
            shuffleText.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatText = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatText != null) {
            repeatText.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);

        if (totalText != null) {
            totalText.setTextColor(this.accentColor);
        }
    }

    /**
     * Active shuffle is shown by the accent tint; sequential restores the drawable and the muted
     * iconColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (mode) {
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable with the accent tint, ALL_TRACKS uses the plain
     * repeat drawable with the accent tint, and OFF or anything else uses the plain drawable with
     * iconColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the next line's accent tint.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when the service is bound, this list exists and isSameAs reports it equal to the
     * service's list; most control code uses it to decide between driving the service and moving
     * the local cursor.
     */
    private boolean isPlayingPlaylist() {
        return playerService != null && playlist != null
                && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Creates the adapter on the first call and rebinds it afterwards, restores the saved scroll
     * position, then consumes a pending auto-play or refresh request.
     */
    private void refreshList() {
        if (listView == null) {
            return;
        }

        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio148981));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                Playlist sPlaylist = playerService.getPlaylist();
                boolean isSame = playlist.isSameAs(sPlaylist);

                // Here playback starts only when the service is stopped, or paused on another
                // list, so a different list that is actively playing is not interrupted; the
                // request is consumed either way.
                if (playerService.isStopped() || (playerService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                Playlist sPlaylist = playerService.getPlaylist();
                boolean isSame = playlist.isSameAs(sPlaylist);

                // start playing
                if (playerService.isStopped() || (playerService.isPaused() && !isSame)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
        // device without a phone.
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat choices live in this named file, separate from the per-activity
        // preferences that hold the list position.
        SharedPreferences result = getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", Context.MODE_PRIVATE);

        return result;
    }

    /**
     * The manager reads the list from its static holder, so setCurrentPlaylist must run before
     * startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.action.SAVE", null, this, Audio148981_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio148981_playlist.json");
        Audio148981_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void setCurrentTime(String text) {
        // The time, total and title views are looked up lazily because the controls come from a
        // ViewStub, and playTrack and onStop null titleView to force a fresh lookup.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so comparisons against
        // no_track keep working.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Checks in order: writable external storage, a playlist, a valid item, not a live stream, and
     * telephony for ringtones; each failure shows its own toast, and only a pass starts
     * SetRingtoneService.
     */
    private void setSoundFromItem(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    // Live streams cannot become sounds, so the user gets a toast naming the sound
                    // type.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the list cursor, hands the list to the service with auto-start off and sends a play
     * intent for the index; the item lookup goes through the adapter, so listView must already be
     * set up.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        // Nothing is sent when the adapter has no item at the index or the service is not bound
        // yet.
        if (item != null && playerService != null) {
            // set a reference to our playlist in the service
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoStart(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null; // reset

            // Binding with the play intent lets the connection callback update the controls later;
            // when already bound the controls are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void restoreListPosition() {
        int listIndex = 0;
        // Reads the index written by saveListPosition, defaulting to 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Expands the refresh item's action view (the progress) when the menu exists; otherwise
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in both cases so a later menu creation does not show progress again.
        startProgressWhenReady = false;
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION (nothing fully visible) becomes 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playback state name and current index are saved beside the scroll
                        // position; commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Acts only once currentTimeView has been looked up, and leaves the label visible so a
        // stop never leaves it hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; the interval is set
     * inside BlinkTimer.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {

                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Enables the seek bar and fills position, duration and title only while the service plays
     * this list; otherwise it resets every control to the idle "no track" state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (playerService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    // The bar's max is the service's duration, so its progress values are in the
                    // same units as getPosition and seekTo.
                    seekBar.setMax(playerService.getDuration());

                    // The title is refreshed when no view was cached, when no text was set, or
                    // when it still shows the placeholder.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText()); // show title
                    }

                    int position = playerService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = playerService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // start updating progress
                    if (playerService.isPlaying()) {
                        // Polling starts only while the service is playing; progressUpdater keeps
                        // reposting itself from there.
                        seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set on every call, replacing the previous one, and reacts only
                // to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlayingPlaylist()) {
                                // Seeks only while this list is the service's; the time label
                                // follows the drag either way.
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(playerService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so no row keeps a playing indicator.
                RecyclerView.Adapter adapter = listView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the position, updates the bar and label, and reposts itself every UPDATE_FREQUENCY ms
     * while the service plays; it stops once playback stops or the bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 means none is known, and the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
                    }
                }
            }
        }
    };

    private void updatePlayButtons(boolean isPlaying) {
        // showPlay is true only when playing this list; then the play button is hidden and the
        // pause button shown, otherwise the reverse, so exactly one of the two is visible.
        boolean showPlay = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes the control buttons: play, pause and stop send intents to the bound service; previous
     * and next drive the service when it plays this list and otherwise only move the local cursor;
     * shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (playerService != null) {
                // give player a reference to our list
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;

                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                // Play resumes from the list's current index, or 0 when there is no list.
                intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Without service playback only the list's cursor moves and the rows are
                    // redrawn to show the new selection.
                    playlist.previous();

                    RecyclerView.Adapter adapter = listView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = listView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = this.getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
            switch (repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, updates the icon, saves the mode
     * name under PLAYLIST_MODE, and toasts msg when non-empty.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sPlaylist = (playerService != null) ? playerService.getPlaylist() : null;

        if (sPlaylist != null) {
            sPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled again only when hasSameTracks says it differs
                // from this list, so a list already shuffled above is not shuffled twice.
                if (playlist == null || !sPlaylist.hasSameTracks(playlist)) {
                    sPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Pushes the mode into the service and this list, updates the icon and saves it under
     * REPEAT_MODE; menu selections pass a null msg and get no toast.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private ShuffleMode getShuffleMode() {
        // getSavedShuffleMode falls back to SEQUENTIAL when the key is absent, so the playlist and
        // service branches run only when getPrefs returns null.
        ShuffleMode result = getSavedShuffleMode();

        if ( result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else {
                if (playerService != null) {
                    result = playerService.getShuffleMode();
                }
                else {
                    result = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
        ShuffleMode result = (preferences != null) ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
                                                   : null;

        return result;
    }

    private RepeatMode getRepeatMode() {
        // As with shuffle, the saved value wins, defaulting to OFF, so the fallbacks run only
        // without preferences.
        RepeatMode result = getSavedRepeatMode();

        if ( result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else {
                if (playerService != null) {
                    result = playerService.getRepeatMode();
                }
                else {
                    result = RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        RepeatMode result = (preferences != null) ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                                                   : null;

        return result;
    }

    /**
     * Keeps share as an always-visible action when allowed, keeps the refresh item only when
     * needRefreshAction is set, and replays any deferred progress request now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean result = false;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionAllowed) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            // Without a refresh action the field is nulled so showRefreshItem only records
            // requests.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                ShuffleMode shuffleChoice = getShuffleMode();
                int itemToCheck = R.id.shuffle_mode_off;

                switch (shuffleChoice) {
                    case SEQUENTIAL:
                        itemToCheck = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        itemToCheck = R.id.shuffle_mode_on;
                        break;

                }

                item = submenu.findItem(itemToCheck);

                if (item != null) {
                    item.setChecked(true);
                }

            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                RepeatMode repeatChoice = getRepeatMode();
                int itemToCheck = R.id.repeat_mode_off;

                switch (repeatChoice) {
                    case OFF:
                        itemToCheck = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;

                }

                item = submenu.findItem(itemToCheck);

                if (item != null) {
                    item.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers here pass only the three supported types.
     */
    private String getSoundTypeName(int soundType) {
        int nameId = 0;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        String result = getString(nameId);

        return result;
    }

    /**
     * Clears the pending fetch, then on the UI thread removes the progress dialog and fills the
     * info fields for a live stream before showing the dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PENDING_INFO_DIALOG);

                    String status = "";

                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // exact object counts as no data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        // For example, item title "Radio" and song "Tune" give "Radio", two line
                        // separators and "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + separator + separator + info.getSongTitle() : item.title;

                        // The status lines come out in order: online or offline, current and
                        // unique listeners, peak listeners, max listeners and bitrate.
                        status += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentHtml(item.uri);

                }
            });
        }
    }

    /**
     * Reconciles cache entries for every track with the files on disk and the player's state, off
     * the UI thread, and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio148981 activity;

        @Override
        protected final Object doInBackground(Object[] dummy) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService playerService = activity.playerService;

            if (playlist != null && activity.cacheService != null) {
                boolean cacheOk = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (playerService != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(playerService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared in place
                    // of its current item.
                    AudioItem playerItem = (isPlayingPlaylist) ? playerService.getCurrentItem()
                                                                        : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String source = item.uri;
                            boolean sameAsPlayer = item.isSameAs(playerItem);
                            boolean hasItem = activity.cacheService.hasItem(source);

                            if (hasItem) {
                                CacheItem cacheItem = activity.cacheService.getItem(source);

                                // A pinned entry whose file is missing, or any pinned entry while
                                // caching is off, is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(cacheOk && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // unpin the item if the file doesn't exist
                                        activity.cacheService.setItemPinned(source, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // set pinned state if the file still exists
                                    if (cacheOk && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(source, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // state comes from the cacheItem fetched above, read after the pin
                                // updates.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, QUEUED downloadable entries that are not
                                // live streams are fetched if absent.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            activity.cacheService.downloadIfAbsent(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !sameAsPlayer) {
                                        activity.cacheService.setItemState(source, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current item in this list is marked STREAMING or
                            // PLAYING while playing and PAUSED while paused.
                            if (isPlayingPlaylist && sameAsPlayer) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.cacheService.setItemState(source, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemState(source, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (playerService.isPaused()) {
                                    activity.cacheService.setItemState(source, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only pin state is reconciled; no play states are
                    // touched.
                    int count = playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String source = item.uri;
                            boolean hasItem = activity.cacheService.hasItem(source);

                            if (hasItem) {
                                CacheItem cacheItem = activity.cacheService.getItem(source);

                                if (cacheItem.pinned) {
                                    if (!(cacheOk && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // unpin the item if the file doesn't exist
                                        activity.cacheService.setItemPinned(source, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // set pinned state if the file still exists
                                    if (cacheOk && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(source, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            Boolean result = changed;

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view exists.
            Boolean changedResult = (Boolean)result;

            if (!isCancelled() && changedResult && activity.listView != null) {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog for a running fetch and an
     * info dialog around an inflated track-info layout.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case PENDING_INFO_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and clears the
                        // pending state; with no task it leaves the dialog as it is.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PENDING_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so a recreated
                                // activity does not refill the dialog.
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

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

        }

        return dialog;
    }

    /**
     * TRACK_INFO_DIALOG copies the trackInfo* fields into the view, hiding each heading, rule and
     * text whose value is empty; PENDING_INFO_DIALOG starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialogX) {
        super.onPrepareDialog(id, dialogX);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling earlier would be clamped to the old height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PENDING_INFO_DIALOG: {
                AudioItem item = pendingItem;

                // With nothing to fetch, the progress dialog is closed through MissingItem.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new MissingItem(this));
                    }
                    return;
                }

                if (item.source.isLive()) {
                    // A live stream starts a metadata task only when its uri differs from
                    // lastHtml; otherwise the dialog opens right away with empty stream info.
                    if (isDifferentHtml(item.uri)) {
                        pendingItem = item;
                        StreamListener listener = new StreamListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);

                        pendingTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }
                else {
                    pendingItem = item;
                    FileListener listener = new FileListener(this, item);

                    // Assets are opened here on the UI thread and the descriptor handed to
                    // AssetInfoTask; other sources are read by FileMetadataTask from their uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        pendingTask = task;

                        try {
                            String assetPath = item.uri;
                            // The asset path is the uri under the playlist folder, falling back to
                            // "Audio148981"; for example folder "Audio148981" and uri "a.mp3" give
                            // "Audio148981/a.mp3", and an empty folder leaves "a.mp3".
                            String folder = (playlist != null) ? playlist.folder : "Audio148981";

                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        } catch (IOException ex) {
                            // A missing asset clears the pending state and posts FileFailure,
                            // which shows the dialog with the item's own title and description.
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new FileFailure(this, item));
                            }
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(listener);

                        pendingTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch, so the control bar keeps its background; textColor goes to
        // applyTheme either way, where -1 falls back to the theme color.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlView = (LinearLayout)findViewById(R.id.music_controls);

            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * With title "Song", artist "Band", no album and year "1999", the result is "Song (Band,
     * 1999)". A linked item gets " " plus its uri appended. An empty title leaves only the uri.
     * A non-empty text is wrapped in the listening_to string; otherwise the result is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis appears only when artist, album or year is present, and commas
                // sit only between present parts; title "Song", album "LP" and year "1999" give
                // "Song (LP, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            }
            else {
                String link = item.uri;

                if (link != null && link.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return nowPlaying;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and menu state, then
     * builds the playlist directly or starts the manager, and finally sets the volume stream, ad
     * and theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio148981_activity_title);

        // Add controls dynamically
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();

            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.listView = (RecyclerView) findViewById(R.id.recycler);
        this.listView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.listView.setLayoutManager(layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getThemeId(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item marks a fetch in progress so a restored progress dialog can
            // restart it in onPrepareDialog.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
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

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Only starts work when the manager is not already loading; otherwise the running load
        // will answer through the receiver.
        if (!Audio148981_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio148981_track_types, R.array.Audio148981_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or being fetched the max age is 0, otherwise 86400000
                // ms (24 hours) is passed to loadPlaylist.
                long maxAge = (!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;

                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                Playlist.PlaylistExpander temp = null;

                expander.key = "Audio148981/playlist_3";
                temp = expander.withResources(this, R.array.Audio148981_track_files, R.array.Audio148981_track_titles,
                            R.array.Audio148981_track_descriptions, R.array.Audio148981_track_types);
                expander = temp;

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // During a load already in progress the flags are recomputed only on a fresh start;
            // after recreation they come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio148981_track_types, R.array.Audio148981_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio148981_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Context items carry the list position as their id and the action as their group: 1 to 3 set
     * sounds, 4 shares, 6 shows info, 11 to 13 and 19 manage the cache, 14 to 18 control playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // An id of -1 has no list position, so the item goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                // Sounds need write-settings first; without it the user is sent to the settings
                // screen and the request resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: {
                Intent shareIntent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null) {
                            String content = describeNowPlaying(item2);

                            // An item with no title and no uri falls back to the listening_to text
                            // with the app name.
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            case 6:
                if (this.playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        // The pending item is set before showDialog because onPrepareDialog reads
                        // it to start the fetch.
                        this.pendingItem = item2;
                        showDialog(PENDING_INFO_DIALOG);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        // Only downloadable, non-live items can be downloaded and then played.
                        if (!item2.isDownloadable()) {
                            break;
                        }
                        if (item2.source.isLive()) {
                            break;
                        }

                        // Two separate IdGenerator values keep the play and load PendingIntents
                        // from replacing each other.
                        int requestCode = IdGenerator.next();
                        Playlist temp = playlist;
                        String title = item2.title;

                        Intent playIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);

                        if (temp != null) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", temp.id);
                        }

                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX", Audio148981_PlaylistManager.getPrefsName());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio148981_PlaylistManager.createLoadIntent(this, "Audio148981_playlist.json");

                        // The load intent lets the player reload this playlist from its saved file
                        // when the download triggers playback.
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (intent != null) {
                            // A bound cache service downloads directly; otherwise the download
                            // goes through a DOWNLOAD intent with autoplay on and the play
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, intent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        if (!item2.isDownloadable()) {
                            break;
                        }
                        if (item2.source.isLive()) {
                            break;
                        }

                        Intent cacheIntent = null;

                        // Same as group 11 but without autoplay; a bound service skips items
                        // already present.
                        if (cacheService != null) {
                            cacheService.downloadIfAbsent(item2.uri);
                        }
                        else {
                            cacheIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                        }

                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (this.playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (playerService != null && this.playlist != null) {
                    Playlist player = playerService.getPlaylist();

                    // Pause and stop only act when the row is the current track of this list in
                    // the service.
                    if (this.playlist.isSameAs(player) && this.playlist.isCurrentIndex(position)) {
                        playerService.startIndex = 0;
                        playerService.setAutoStart(false);

                        Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (playerService != null && this.playlist != null) {
                    Playlist player = playerService.getPlaylist();

                    if (this.playlist.isSameAs(player) && this.playlist.isCurrentIndex(position)) {
                        playerService.startIndex = 0;
                        playerService.setAutoStart(false);

                        Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (playerService != null && this.playlist != null) {
                    boolean changed = false;
                    Playlist player = playerService.getPlaylist();

                    // For the current track the service seeks to 0 and the cache size is reset;
                    // for another row only the cache size is reset, and only when the cache
                    // service is bound.
                    if (this.playlist.isSameAs(player) && this.playlist.isCurrentIndex(position)) {
                        playerService.startIndex = 0;
                        playerService.setAutoStart(false);
                        playerService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(this.playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(this.playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = listView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete
                if (this.playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        Intent cacheIntent = null;

                        // Deletion goes straight to the bound cache service or, when unbound,
                        // through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteItem(item2.uri);
                        }
                        else {
                            cacheIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item2.uri);
                        }

                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the context menu for a row: info when the item exists, ringtone only on devices with
     * telephony, and the other entries by their allow flags, each with the position as item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled so its listener does nothing after destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from another screen an expandable list is refreshed: EXPANDED status
        // re-expands, SAVED status reloads with the 24-hour max age.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio148981_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll is read from the live dialog only while it is shown; otherwise the last
        // stored value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition finds it on the next
        // refresh.
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Binds the playback and cache services unless already bound or pending, registers the three
     * local receivers, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action binds with player type 0, matching the type used by the play
            // intents.
            Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");

            receiverFilter.addAction("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev349673.app607991.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");

            receiverFilter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_LOADED");

            receiverFilter.addAction("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services, unregisters the receivers, drops cached views and stops the blink and refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio148981_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // bindRequested covers a bind that has not connected yet, so the pending connection is
        // released as well.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // Nulled so the next lookups find the views of the current layout.
        titleView = null;
        seekBar = null;

        // The blink restarts from onServiceConnected when the screen starts again while paused.
        stopBlinking();
        hideRefreshItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;
        ShuffleMode shuffleChoice = Playlist.ShuffleMode.SEQUENTIAL;
        RepeatMode repeatChoice = Playlist.RepeatMode.OFF;
        // Repeat entries act only when a playlist exists; shuffle entries leave result false, so
        // the superclass also receives them.
        switch (itemId) {
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    repeatChoice = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatChoice, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatChoice = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatChoice, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    repeatChoice = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatChoice, null);
                    result = true;
                }

                break;

            case R.id.shuffle_mode_off:
                shuffleChoice = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleChoice, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleChoice = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleChoice, null);
                break;

            // Shows only the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;

                break;
            case R.id.refresh:

                // The scroll position is saved before expanding, so restoreListPosition can put it
                // back on the rebuilt list.
                saveListPosition();

                this.expandPlaylist();
                result = true;

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.stop:
                if (this.playerService != null) {
                    Intent intent = new Intent(this.playerService.getStopAction(), null, this, playerService.getClass());
                    this.startService(intent);
                }

                result = true;

                break;
            case R.id.share: {
                String content = "";

                // Prefers the service's now-playing text, skipping the placeholder, and appends
                // the uri of a remote item; otherwise the list's current item is described.
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            content = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem playerItem = playerService.getCurrentItem();

                    if (playerItem != null && playerItem.isRemote()) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += playerItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = describeNowPlaying(playlist.getCurrentItem());
                }

                if (content.length() == 0) {
                    content = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(shareIntent);

                result = true;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen; granted access resumes the stored
        // sound request, refusal clears it.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();

            if (canWrite) {
                if (permissionRequestCode != -1 && permissionItemId != -1) {
                    checkPermissionAndSetSound(permissionRequestCode, permissionItemId);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the checkId from checkPermissionAndSetSound, so a grant sets that sound
     * type for the stored position; the pending request is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int permission = PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == permission) {
                    setSoundFromItem(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == permission) {
                    setSoundFromItem(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == permission) {
                    setSoundFromItem(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemId = -1;
    }

}
