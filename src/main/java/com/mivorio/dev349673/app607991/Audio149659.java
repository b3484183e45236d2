/*
 * Shows one playlist of audio tracks with music controls and runs playback through a bound
 * AudioService. In onCreate the playlist is either built at once from resource arrays or requested
 * from Audio149659_PlaylistManager, which answers by local broadcast with a loaded or expanded
 * playlist. onStart binds AudioService and AudioCacheService and registers three local receivers,
 * and onStop undoes all of it. Once connected, the activity and the service share one Playlist
 * object, and the seek bar, times, title and buttons follow the service's state broadcasts. Row
 * context menus set ringtones through SetRingtoneService after permission checks, share text,
 * start downloads or fetch track details shown in a dialog. Shuffle and repeat modes are stored in
 * shared preferences so they hold even while the service is not running.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. Much of its state lives in plain fields that the
 * service connections, the broadcast receivers and the lifecycle methods all read and write on the
 * main thread. CacheSyncTask is the exception: it reads playlist, audioService and cacheService
 * from a background thread.
 */
public class Audio149659 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Passed as the FILENAME extra on every LOAD, SAVE and EXPAND request, so all three refer to
     * the same stored playlist. Changing it orphans any playlist saved under the old name.
     */
    private static final String PLAYLIST_NAME = "Audio149659_playlist.json";
    /**
     * Handed to AudioCacheService.preload as soon as the cache service connects, before
     * CacheSyncTask starts reading cache records.
     */
    private static final String PLAYTIME_CACHE_NAME = "Audio149659_cache.dat";
    /**
     * Set as the cache service's current file in cacheConnection before the preload call.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * Dialog ids for the old showDialog/removeDialog mechanism. onCreateDialog builds a dialog the
     * first time its id is shown, and onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * While this progress dialog is being prepared, onPrepareDialog starts the metadata fetch, so
     * calling showDialog with this id is what starts a track-info lookup.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu groups tell the actions apart: each menu entry is added with one of these
     * values as its group id and the row index as its item id. onContextItemSelected switches on
     * the group, so every value must stay unique.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_TEXT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_FREE_SPACE = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean firstRun = true;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getThemeId. The share paths pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int appId = -1;
    /**
     * Together with pendingPosition, this carries a sound request (1 ringtone, 2 notification, 3
     * alarm) across the storage-permission prompt and the system write-settings screen. -1 in
     * either field means nothing is pending. Every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate. Each receiver is registered with it in onStart only while its field is
     * null, and unregistered and nulled in onStop, so at most one of each is registered at a time.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created once and then reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Both tints keep these defaults until applyTheme runs. tintColor marks active controls and on
     * states. secondaryTintColor marks the shuffle and repeat indicators when their mode is off.
     */
    private int tintColor = 0xdfffffff;
    private int secondaryTintColor = 0xdfffffff;

    /**
     * Kept from onToolbarSwatchReady and painted behind the inflated music controls.
     */
    private int toolbarColor;

    /**
     * Play and pause buttons are looked up lazily and cached. updatePlaybackButtons always shows
     * exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * updatePlaybackUi looks the seek bar up again on each call, because onStop nulls it. The
     * receiver's POSITION_CHANGED branch, by contrast, only updates a bar that is already cached.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set from the binder in onServiceConnected. Every use checks it for null, because nothing is
     * connected until the bind completes and onDestroy clears it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. It stops onStart from binding twice before the
     * connection arrives, and it makes onStop unbind even when onServiceConnected never ran.
     */
    private boolean bindPending = false;
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    /**
     * Serves the cache service the way bindPending serves the audio service: set when the bind is
     * requested and cleared by onStop together with cacheBound.
     */
    private boolean cacheBindRequested = false;
    private CacheApi cacheApi;
    /**
     * The activity's own list. In onServiceConnected it can be swapped for the service's instance
     * when both hold the same list, and the playlist receiver replaces it whenever a playlist is
     * loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Started from cacheConnection once the cache service is bound, because the task reads
     * cacheService. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set to null to force a fresh lookup. updatePlaybackUi also treats a null titleView as "no
     * title shown yet" and then fetches the now-playing text from the service.
     */
    private TextView titleView;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no view was found. It is saved in
     * the instance state and restored in onCreate, so the title survives rotation.
     */
    private String statusText;

    /**
     * Rows are bound by PlaylistAdapter, which refreshList creates the first time and re-points at
     * the current playlist afterwards.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * These flags decide which row context-menu entries onCreateContextMenu adds.
     * onContextItemSelected checks them again before acting. showShareAction decides whether the
     * toolbar share item stays in the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be visible. showTrackInfo sets it, the dialog's
     * OK and cancel handlers clear it, and onCreate restores it, which also shortens the playlist
     * reload age to 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The track-info texts are kept in fields rather than in the dialog so they survive rotation
     * through the instance-state bundle. An empty or null field hides its section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose metadata read returned null. It is written from a task
     * callback and read in onPrepareDialog, and isNewHtml compares against it so that stream's
     * address is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * The item whose details are being fetched. It is saved as a Parcelable so a rotation in the
     * middle of a fetch can show the progress dialog again and restart the lookup.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Flipped on every blink tick, so successive ticks alternately show and hide the current-time
     * text.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts onto the main thread. showTrackInfo
     * uses it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager instead of being built in place. It drives saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Both this and autoPlayTrack are one-shot start requests. Whichever of onServiceConnected or
     * refreshList runs first with a playlist and a service consumes them.
     */
    private boolean playFirstOnConnect;
    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu then
     * starts the animation once the refresh item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true only while the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Row index taken from the launch intent's "AutoPlayTrack" extra. -1 means no track was
     * requested.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's own, then applies any pending one-shot play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            // The binder carries the service in serviceReference. The cast chain only holds for
            // binders handed out as ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed right after the reference is stored, because until now the seek
            // bar and buttons were drawn for "no service".
            updatePlaybackUi();
            // onStop stopped the blink, so when the screen comes back while this playlist is
            // paused, the blink is restarted here.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases follow. If the service has no tracks, it takes this playlist without
            // starting playback. If it holds the same list, the activity takes the service's
            // instance so the current index and state match. If it holds another list, it is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopt the playlist held by the service
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    // Don't re-initiate playback
                    audioService.setAutoStart(false);
                    // The adapter must point at the adopted instance too; otherwise row highlights
                    // would follow a list that is no longer current.
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track named by the launch intent wins over playFirstOnConnect and starts unless
                // the player already holds this list and is not stopped. Both are one-shot and are
                // reset once used.
                if (autoPlayTrack >= 0) {
                    // Example: the service is paused on this same list, so isStopped() is false
                    // and isSameAs is true, and nothing is started. A stopped service, or one
                    // holding a different list, gets the requested track.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    // Reset playFirstOnConnect in case it is also set
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Indicators are redrawn after the connection because currentShuffleMode and
            // currentRepeatMode may now consult the service or the adopted playlist.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and code that
            // checks audioService for null will still call it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It prepares the cache files and then starts the background
     * pass that reconciles cache records with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            // Order matters: the current file is set and the play-time cache is preloaded before
            // CacheSyncTask starts querying items.
            cacheService.setCurrentFile(CACHE_FILE_NAME);
            cacheService.preload(PLAYTIME_CACHE_NAME);
            // A fresh task is created on every connect, because an AsyncTask can execute only
            // once. The activity reference is set before execute, since doInBackground reads it
            // immediately.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio149659.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is not cleared. Callers go on using it when it is non-null.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * The runnable only toggles visibility. How often it runs is up to BlinkTimer. Stopping the
     * blink through stopBlinking always leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second while the service is playing. The loop
     * ends by itself because it posts again only when isPlaying() is true, and updatePlaybackUi
     * restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition() returns -1 when there is no position, and the time label then
                    // falls back to "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Constructs a friendly description of the specified item.
     *
     * @param item
     * @return
     */
    private String describeItem(AudioItem item) {
        // Format: "Title (Album, Artist, Year)" with missing parts left out, then a space and the
        // address when the item has details. Example: title "Song", artist "Band", year "1999", no
        // album gives "Song (Band, 1999)". An untitled item uses its address alone. A non-empty
        // result is wrapped in the listening_to text; otherwise an empty string is returned.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parts are joined album, artist, year with ", ". With all three present, title
                // "Song", album "Live", artist "Band" and year "1999" give "Song (Live, Band,
                // 1999)". With only a year, the result is "Song (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    description += " (";
                    if (haveAlbum) {
                        // Title (Album
                        description += album;
                        if (haveArtist) {
                            // Title (Album, Artist
                            description += ", " + artist;
                        }
                        if (haveYear) {
                            // Title (Album, Artist, Year
                            description += ", " + year;
                        }
                    } else if (haveArtist) {
                        // Title (Artist
                        description += artist;
                        if (haveYear) {
                            // Title (Artist, Year
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        // Title (Year
                        description += year;
                    }
                    // Finish with a closing parenthesis
                    description += ")";
                }
                // The address is appended only for remote items, so local or asset tracks share
                // just their title line.
                if (item.isRemote()) {
                    // Add the address of the track
                    String detail = item.uri;
                    if (description.length() > 0) {
                        description += " " + detail;
                    } else {
                        description += detail;
                    }
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Sets a sound from the specified menu item.
     *
     * @param requestCode
     * @param position
     */
    private void setSoundFromMenu(int requestCode, int position) {
        // The request is stored before any prompt, because the permission result and the rationale
        // dialog arrive later and read these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Writing a sound needs external-storage write access. When access is already granted,
        // setSound runs at once. Otherwise the request code is reused as the permission request
        // code, so onRequestPermissionsResult maps 1, 2 and 3 back to the sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first and the system
            // prompt appears only after OK. Cancel or back drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read rather than requestCode, because the
                                // dialog outlives this call and the field holds the current
                                // request.
                                ActivityCompat.requestPermissions(Audio149659.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // With no rationale needed, the system prompt is shown directly. The pending
                // fields stay set for onRequestPermissionsResult, which clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 do nothing here, but the pending fields are still cleared
            // below.
            switch (requestCode) {
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Loads the playlist from temporary storage.
     *
     * @param maxAge maximum age in milliseconds of a saved playlist
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the stored playlist. The answer comes back as
        // a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
        // a fresh playlist instead. maxAge travels as the MAX_AGE_MILLISECS extra.
        Intent intent = new Intent(
                "com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.action.LOAD",
                null,
                this,
                Audio149659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the track info dialog using the supplied remote metadata.
     *
     * @param trackInfo
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        // Task and pending item are cleared at once, so a rotation from here on no longer saves a
        // lookup in progress. The UI work is posted to the handler, because callers may deliver
        // results off the main thread.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a new one and onPrepareDialog starts a fresh fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";

                    // ShoutcastInfo.empty() is compared by reference. The empty marker and a null
                    // result both give a title-only dialog.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // The stream's song title goes below the item title after a blank
                            // line, using the platform line separator.
                            trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int resId = trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(resId);
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate. Each line
                        // comes from a format resource.
                        shoutcastInfo = status + separator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections. Only the title, the listener block and the item's description can
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog call goes through onCreateDialog. Every call then runs
                    // onPrepareDialog, which copies these fields into the view, so the fields must
                    // be set before this line.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the specified shuffle mode and updates the indicator.
     *
     * @param shuffleMode
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The mode is set on both the activity's list and the service's list, because they can be
        // different objects when the service plays another playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it has the same tracks as this one
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save to SharedPreferences for later retrieval even if service isn't running
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast. The options-menu paths pass null.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the shuffle indicator.
     *
     * @param shuffleMode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only recolours the current icon with the full tint. Every other mode also resets
        // the icon and dims it with the secondary tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator.
     *
     * @param repeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon in full tint, ALL_TRACKS uses the plain repeat
        // icon in full tint, and OFF or any other mode uses the plain icon with the dimmer
        // secondary tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the specified repeat mode and updates the indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service is told directly as well as through the playlist, because the service keeps
        // its own repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save to SharedPreferences for later retrieval even if service isn't running
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE" as the enum name and read back with valueOf by
                // savedRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Displays a confirmation dialog.
     *
     * @param message
     * @param clickListener
     * @param cancelListener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Dismissing with back or a touch outside goes only to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Configures the play and pause buttons to appear based on playback state.
     *
     * @param isPlaying
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this very playlist. Example: the service
        // plays another list, so enablePause is false and play stays visible even though audio is
        // playing.
        boolean enablePause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enablePause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enablePause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks whether the specified address differs from the last one that failed.
     *
     * @param newHtml
     * @return true if the address is not null and not the last bad one
     */
    private boolean isNewHtml(final String newHtml) {
        // A null address always counts as not new, so a live item without a URI never starts a
        // metadata fetch.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow the app to modify system settings.
     *
     * @param pendingRequestCode
     * @param pendingPosition
     */
    private void requestWriteSettings(int pendingRequestCode, int pendingPosition) {
        // Used on API 23 and later when the app may not write system settings. OK opens the system
        // screen for this package with request code 50. onActivityResult checks again and, if
        // allowed, resumes through setSoundFromMenu with the stored request.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPosition = pendingPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio149659.this.pendingRequestCode = -1;
                        Audio149659.this.pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio149659.this.pendingRequestCode = -1;
                Audio149659.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Hands the specified playlist to the service, carrying over the service's current track
     * and playback state where the playlists match.
     *
     * @param target
     */
    private void syncServicePlaylist(Playlist target) {
        // Nothing happens without a service or a target. With a null service playlist, the target
        // is simply handed over.
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // The first comparison is with the activity's current playlist field. Callers
                // assign the new list to that field just before calling, so target and playlist
                // are normally one object.
                if (!servicePlaylist.matches(playlist)) {
                    // When the service plays an unrelated list, return at once: the service keeps
                    // its own list and no state is copied.
                    if (!servicePlaylist.isSameAs(target)) {
                        return;
                    }
                    // The service's current track is placed in the target list. Its index in the
                    // service list is kept when it still points at the playing item. Otherwise the
                    // item is searched in the target, first by identity and then by URI.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = target.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the target, leaves the target's own current
                    // index as it was.
                    if (target.isValidIndex(servicePlaylistIndex)) {
                        target.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Take over the playback state of the service
                target.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the specified text on a toast.
     *
     * @param message
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. The toast is created with empty text once and then
        // only has its text swapped.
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
     * Applies the tint colors to the music controls. With -1 the tint color is read from the
     * toolbar_theme attribute, if set.
     *
     * @param primaryColor
     */
    private void applyTheme(int primaryColor) {
        // -1 means "no colour given": the tint is taken from the toolbar_theme attribute's primary
        // colour. If that attribute is absent, tintColor keeps its previous value.
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = toolbarTextColor;
                tintColor = primaryColor;
            }
        } else {
            tintColor = primaryColor;
        }
        // The secondary tint starts equal to the main tint and is replaced by the themed secondary
        // colour when toolbar_theme is set.
        secondaryTintColor = tintColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }
        // Every control is looked up by id and skipped when missing, so the method is harmless
        // before the controls are inflated.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(tintColor);
        }
    }

    /**
     * Sets the sound of the specified type from the specified item.
     *
     * @param position
     * @param type
     */
    private void setSound(int position, int type) {
        // Checks run in order and each failure shows a long toast: storage mounted, a playlist
        // exists, the row index is valid, the item is not a live stream, and, for ringtones only,
        // the device has telephony.
        if (!isStorageMounted()) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundLabel(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            String errorMessage = getString(R.string.error_no_playlist);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item == null) {
                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                if (item.source.isLive()) {
                    String errorMessage = getString(R.string.unable_to_set_live_stream,
                            getSoundLabel(type));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The work is handed to SetRingtoneService with the item, the playlist's
                    // folder and the sound type. Success or failure comes back to
                    // SetRingtoneReceiver as a broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Displays the specified total time.
     *
     * @param text
     */
    private void setTotalTime(String text) {
        // Looked up lazily and cached. A missing view makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at the specified index.
     */
    private void playTrack(int index) {
        // The current index is set before anything else, so row highlighting follows the tap even
        // when no service is connected yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The item is taken from the adapter at the same index. If no adapter, item or service is
        // available, nothing is sent and only the index changes.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to rows
            // of this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio149659.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);
            startService(intent);
            // Force the title view to be looked up again
            titleView = null;
            // When not yet bound, the play intent itself is used to bind. The UI then refreshes
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the current time.
     *
     * @param timeText
     */
    private void setCurrentTime(String timeText) {
        // Looked up lazily and cached. The blink runnable and stopBlinking depend on this same
        // cached view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns the analytics event name.
     *
     * @return
     */
    private static String eventName() {
        // Builds "audio_event": "Audio" lower-cased gives "audio", then "_event" is appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the label of the specified sound type.
     *
     * @return
     */
    private String getSoundLabel(int type) {
        // Only the three RingtoneManager types used in this class are accepted. Any other value
        // throws IllegalArgumentException, so callers must pass one of them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Sets the title for the current track or status (e.g. connecting)
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still has the
        // text to save.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Initiates expansion of the current playlist.
     */
    private void expandPlaylist() {
        // Set up the service intent
        Intent intent = new Intent(
                "com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio149659_PlaylistManager.class);
        // Create an "empty" playlist and pass to the PlaylistManager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The shell carries only key, modes and class name. The manager fills in tracks from the
        // resource arrays passed below.
        expander.key = "Audio149659/playlist_12";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();
        // The manager reads the playlist from this static slot, so it must be set before
        // startService. savePlaylist uses the same slot.
        Audio149659_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", R.array.Audio149659_track_files);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio149659_track_titles);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio149659_track_descriptions);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio149659_track_types);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        // SAVE_AFTER_EXPANDING makes the manager store the result itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner now, or defers it through startProgressWhenReady if the menu
        // does not exist yet. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Refreshes the track list.
     */
    private void refreshList() {
        // Returns early before onCreate has found the recycler.
        if (trackList == null) {
            return;
        }
        // The adapter is created once and later only re-pointed at the current playlist, so scroll
        // state and view holders are kept.
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio149659);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied after the data is set, so the position exists in
        // the list.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // In the condition below, && binds tighter than ||, so a track starts when the service
            // is stopped, or when it is paused on a different playlist. Example: paused on this
            // same list means no restart.
            if (autoPlayTrack >= 0) {
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // One-time-only flag
            playFirstOnConnect = false;
        }
    }

    /**
     * Returns the device preferences for a player.
     *
     * @return
     */
    private SharedPreferences getPlayerPrefs() {
        // A named file shared by every instance of this activity. The list position lives apart
        // from it, in getPreferences.
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the current repeat mode.
     *
     * @return
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // Order of sources: the saved preference, then the playlist, then the service, then OFF.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Fall back on the hard-coded default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the current shuffle mode.
     *
     * @return
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Same order as currentRepeatMode: saved preference, playlist, service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Fall back on the hard-coded default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the repeat mode saved in the preferences.
     *
     * @return
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // A missing key gives "OFF". A stored string that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Returns the shuffle mode saved in the preferences.
     *
     * @return
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // A missing key gives "SEQUENTIAL". Unknown stored text makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Restores the position of the list.
     */
    private void restoreListPosition() {
        // Per-activity preferences written by saveListPosition. With nothing saved, the list
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Saves the position of the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Only a completely visible row counts. When none is, for example when one tall row
            // fills the screen, NO_POSITION is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Playback state and current index are stored next to the scroll position
                    // under "playerState" and "currentTrack". Nothing in this class reads them
                    // back.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if this playlist is playing.
     *
     * @return
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing. Otherwise identity is decided by
        // Playlist.isSameAs, not by reference.
        boolean yes = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            yes = playlist.isSameAs(servicePlaylist);
        }
        return yes;
    }

    /**
     * Returns false on a WiFi-only device
     *
     * @return
     */
    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available. Only a reported PHONE_TYPE_NONE
        // turns it false.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // On Android tablets without a SIM card, telephonyManager is valid but getPhoneType() returns PHONE_TYPE_NONE
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Checks whether system settings can be changed.
     *
     * @return
     */
    private boolean canWriteSettings() {
        // On API 23 and later, writing system settings needs a per-app grant from the user. Older
        // versions allow it without one.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true if the external storage is mounted.
     *
     * @return
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Starts the animation of the refresh menu item.
     */
    private void startRefreshAnimation() {
        // The refresh item's action view is expanded to show progress. Without a menu yet, the
        // request is only recorded, and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the animation of the refresh menu item.
     */
    private void stopRefreshAnimation() {
        // Always clears the deferred request, so a menu created later does not start a spinner for
        // work that has already finished.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the state of the service.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service is playing from this playlist. Otherwise
            // everything resets to zeros and "no track" in the branch below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Take the title from the service unless a title is already shown
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    String currentTimeFormatted;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeFormatted = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeFormatted = "0:00";
                    }
                    setCurrentTime(currentTimeFormatted);
                    int totalTime = audioService.getDuration();
                    String totalTimeFormatted;
                    if (totalTime != -1) {
                        totalTimeFormatted = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeFormatted = "0:00";
                    }
                    setTotalTime(totalTimeFormatted);
                    // The progress loop is started only while playing, and it stops by itself once
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. It only reacts to user drags, and
                // it seeks only when the service plays this list, though the time label follows
                // the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                        if (byUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlaybackButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlaybackButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so that no row keeps showing a playing marker for a list the
                // service no longer plays.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Invokes the service to save the current playlist.
     */
    private void savePlaylist() {
        // The manager reads the playlist from its static slot, so that slot is set before the SAVE
        // request is started.
        Intent intent = new Intent(
                "com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.action.SAVE",
                null,
                Audio149659.this,
                Audio149659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio149659_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopBlinking() {
        // Needs the cached time view. Stopping always leaves the text visible, whichever half of
        // the blink it was in.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Event handlers
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Create the context menu dynamically based on content and capabilities
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check
            // setSound makes for ringtones.
            if (ringtoneEnabled && hasTelephony()) {
                // Include the ringtone option
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                // Include the notification sound option
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // Include the alarm sound option
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Include the share option
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when the selected context menu item gets clicked. The group id is used to distinguish
     * between context menu entries, the item id refers to the row index.
     *
     * @param menuItem the menu item
     * @return true if the event has been handled, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int index = menuItem.getItemId();
        // Items with id -1 are not row actions and go to the superclass. Every recognised group
        // returns true even when its enable flag or a missing playlist stopped it from acting.
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting sounds is a two-step gate: the system write-settings grant
                        // first, then the storage permission inside setSoundFromMenu. Request
                        // codes 1, 2 and 3 name ringtone, notification and alarm.
                        if (canWriteSettings()) {
                            setSoundFromMenu(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundFromMenu(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundFromMenu(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Remember the item we're trying to get the info for
                            pendingInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                // The shared text is the item description. When that comes back
                                // empty, it falls back to "listening to" plus the app name.
                                String fileName = describeItem(item);
                                if (fileName.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appId);
                                    fileName = getString(R.string.listening_to, appName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fileName);
                            } else {
                                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_TEXT:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing. Otherwise the entry is swallowed without effect.
                        boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                        if (matchesService && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio149659.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                        if (matchesService && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio149659.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_FREE_SPACE:
                    // Freeing space records a size of 0 for the row's URI in the cache. For the
                    // track now playing, playback first seeks back to 0.
                    if (audioService != null && playlist != null) {
                        boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                        boolean deleteActive = false;
                        if (matchesService && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            deleteActive = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            deleteActive = true;
                        }
                        if (deleteActive) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // A bound cache service is called directly. Otherwise the same action
                            // is sent as a DELETE intent that starts the service.
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev349673.app607991.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service. Without it the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Only downloadable, non-live items are queued. downloadIfAbsent
                            // leaves an item alone if it is already present.
                            if (item.isDownloadable() && !item.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadIfAbsent(item.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                // Builds a PLAY intent that the cache service fires once the
                                // download is done. It carries the row index, playlist id, manager
                                // prefix, title and a load intent, so the audio service can
                                // rebuild this playlist even if this activity is gone.
                                int pendingIntentId = IdGenerator.next();
                                Playlist projectedPlaylist = playlist;
                                String title = item.title;
                                // The service plays the track once it has been downloaded
                                Intent playIntent = new Intent(
                                        "com.mivorio.dev349673.app607991.audio.action.PLAY",
                                        null,
                                        Audio149659.this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                                if (projectedPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", projectedPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio149659_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio149659_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                                playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(),
                                                loadIntent,
                                                0));
                                PendingIntent pendingIntent = PendingIntent.getService(
                                        this,
                                        pendingIntentId,
                                        playIntent,
                                        0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(item.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
            // The superclass still sees the default group and any item with id -1.
            if (handled) {
                return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Audio activities do not allow custom styling.
     *
     * @return
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the list of parents.
     *
     * @return
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns the parent reachable flag.
     *
     * @return
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared checker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * This activity always uses the toolbar.
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. With the
        // grant in place, the stored request resumes. Without it, the request is dropped. Other
        // codes go straight to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setSoundFromMenu(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles events from the music controls.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this playlist to the service and plays its current index, or 0 when
                // there is no playlist, with player type 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                Audio149659.this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio149659.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio149659.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Previous and next go to the service only when it plays this list. Otherwise they
                // only move this playlist's cursor and redraw the rows, without starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                Audio149659.this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                Audio149659.this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, using the mode that currentShuffleMode
                // reports.
                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode.
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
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
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below must exist once super.onCreate returns.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set toolbar title
        setToolbarTitle(R.string.Audio149659_activity_title);

        // Lazy inflate layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub. setInflatedId(NO_ID) keeps the inflated
        // root's own id instead of replacing it with an id chosen here.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Listen for music control events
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // Use a LinearLayoutManager with default vertical orientation
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getThemeId(this);
        }

        // Restore the saved state if available
        boolean haveSavedTrackInfo = false;
        // Keys here must match onSaveInstanceState exactly, including "LastBad7Html". A mismatch
        // silently restores null or false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track-info lookup was in progress. The playlist
            // reload age then becomes 0 below.
            haveSavedTrackInfo = pendingInfoItem != null;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent may ask for a row to play. The request waits in autoPlayTrack until
            // both a playlist and a service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // When the manager is idle, the resource arrays decide: a list that needs no expansion is
        // built here and shown at once; an expandable one is loaded from storage. While the
        // manager is busy, its broadcast will deliver the playlist instead.
        if (!Audio149659_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio149659_track_types,
                    R.array.Audio149659_track_files);
            if (!playlistExpandable) {
                // Create the playlist using generated structures
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio149659/playlist_12";
                expander = expander.withResources(this,
                        R.array.Audio149659_track_files,
                        R.array.Audio149659_track_titles,
                        R.array.Audio149659_track_descriptions,
                        R.array.Audio149659_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            } else {
                // First time, show the animation
                refreshNeeded = true;
                // If we already have track metadata, set the acceptable save age to 0 so it always reloads
                loadPlaylist(!showingTrackInfo && !haveSavedTrackInfo ? 1 * 24 * 60 * 60 * 1000L : 0L);
            }
        } else {
            // With saved state, the bundle already restored playlistExpandable and refreshNeeded,
            // so they are computed again only on a fresh start.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio149659_track_types,
                        R.array.Audio149659_track_files);
            }
            if (Audio149659_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // The display rotation is recorded into lastRotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // The first theming pass reads toolbar_theme. onToolbarSwatchReady may apply its own
        // colour later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogResult;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialogResult = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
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
            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog's cancel handler acts only while a task
                // exists: it cancels the task, forgets the item and removes the dialog, so the
                // next request gets a new dialog and a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialogResult = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialogResult = super.onCreateDialog(id);
                break;
        }
        return dialogResult;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu apiMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, apiMenu);

        // Show the share action in the toolbar
        if (showShareAction) {
            // The share item is pinned to the toolbar with its own icon.
            MenuItem actionMenu = apiMenu.findItem(R.id.share);
            if (actionMenu != null) {
                actionMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionMenu != null) {
                    actionMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            apiMenu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. When a refresh was requested
        // before the menu existed, startRefreshAnimation runs now.
        if (refreshNeeded) {
            refreshItem = apiMenu.findItem(R.id.refresh);
            // Start the animation requested before the menu existed
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Remove the refresh menu item
            refreshItem = null;
            apiMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, apiMenu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed ad load, the content ad is loaded into the layout again,
        // as onCreate did.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled and the references are dropped, so a late callback
        // has nothing to show the dialog for.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle entries leave handled false, so the superclass is still consulted after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists. Otherwise they fall through
                // to the superclass.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio149659.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String fileName = "";
                // Share text comes from the service's now-playing text plus the URI of a remote
                // current track. Failing that, from the playlist's current item. Failing both,
                // from "listening to" plus the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        fileName = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (fileName.length() > 0) {
                            fileName += " ";
                        }
                        fileName += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    fileName = describeItem(playlist.getCurrentItem());
                }
                if (fileName.length() == 0) {
                    String appName = AppInfo.getAppName(this, appId);
                    fileName = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fileName);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition always has the latest
        // value.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, listener info, description) is shown with its
                // heading and divider when its field is non-empty, and hidden entirely when it is
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        trackTitle.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the layout is done
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams are queried for stream metadata unless their address failed
                    // last time. A null result records the address in lastBadHtml. A known-bad
                    // address shows the empty info at once.
                    if (item.source.isLive()) {
                        // Read the metadata of the live stream
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataListener() {
                                @Override
                                public void onResult(ShoutcastInfo trackInfo) {
                                    if (trackInfo == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live items: assets are read through an asset file descriptor and
                        // other files through FileMetadataTask. Both report through onComplete
                        // with ShoutcastInfo.empty(), so the dialog shows the item's own title and
                        // description.
                        pendingInfoItem = item;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(FileInfo info) {
                                onComplete(ShoutcastInfo.empty());
                            }
                            
                            public void onComplete(ShoutcastInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String tempName = item.uri;
                                // Asset paths are prefixed with the playlist folder, or
                                // "Audio149659" without a playlist. Example: URI "a.mp3" with
                                // folder "Audio149659" opens "Audio149659/a.mp3". An empty folder
                                // leaves the URI as is.
                                String assetsFolder = (playlist != null) ? playlist.folder : "Audio149659";
                                if (assetsFolder != null && !"".equals(assetsFolder)) {
                                    tempName = assetsFolder + "/" + tempName;
                                }
                                task.execute(getAssets().openFd(tempName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onTrackInfo(null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example when a restored dialog has nothing left to
                    // fetch, the progress dialog is removed on the next main-thread turn.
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

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onPrepareOptionsMenu(Menu apiMenu) {
        // The radio items in the shuffle and repeat submenus are checked to match the current
        // modes before the menu opens.
        MenuItem apiMenuItem = apiMenu.findItem(R.id.shuffle_mode);
        if (apiMenuItem != null) {
            SubMenu subMenu = apiMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                MenuItem selectedItem = subMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        apiMenuItem = apiMenu.findItem(R.id.repeat_mode);
        if (apiMenuItem != null) {
            SubMenu subMenu = apiMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = currentRepeatMode();
                MenuItem selectedItem = null;
                switch (currentMode) {
                    case ONE_TRACK:
                        selectedItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selectedItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        selectedItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(apiMenu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setSoundFromMenu. The sound is set only if the first result is a
        // grant. The pending request is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An expanded one is expanded again, a
        // saved one is reloaded with a one-day age limit, and any other status is left alone.
        if (playlistExpandable) {
            AdManager.refresh();
            // The exact action depends on the current status
            PlaylistStatus status = Audio149659_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 24 * 60 * 60 * 1000L);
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
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs. onCreate takes its presence as
        // "lookup in progress".
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, since the field only
        // holds the value from the last show.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check for changed player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Now bind the service to the activity
        if (!serviceBound && !bindPending) {
            // The START intent with player type 0 binds and, through BIND_AUTO_CREATE, creates the
            // service if needed. bindPending blocks a second bind until onStop.
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev349673.app607991.audio.action.START",
                    null,
                    Audio149659.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound once per start. Its connection callback starts CacheSyncTask.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when their field is null, so repeated onStart
        // calls without an onStop between them do not register duplicates.
        if (audioServiceReceiver == null) {
            // Intent filter only needed once
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev349673.app607991.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Intent filter only needed once
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }
        if (playlistReceiver == null) {
            // Intent filter only needed once
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Until the service connects, this draws the disabled "no track" state. onServiceConnected
        // redraws it once the service is there.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the expandable playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio149659_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is saving or expanding, since that work will
            // store the playlist itself.
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, so its loop stops
        // checking isCancelled and onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is still pending must be unbound too; checking only serviceBound would leave
        // that connection bound.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // All three receivers are unregistered and nulled, so the next onStart registers them
        // afresh.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Don't retain any references
        titleView = null;
        // Cached views are dropped. updatePlaybackUi looks the seek bar up again on the next
        // start.
        seekBar = null;
        // The blink restarts from onServiceConnected when the screen starts again while paused.
        stopBlinking();
        // The spinner is stopped, and a deferred spinner request is cleared.
        stopRefreshAnimation();
    }

    @Override protected void onToolbarSwatchReady(int swatchRgb, int colorOnSwatchRgb) {
        // -1 means no swatch colour: the background is left as it is, but the controls are still
        // themed, through the toolbar_theme path in applyTheme.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(colorOnSwatchRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the superclass's creation uses.
        setContentView(R.layout.audio_main);
    }

    /*
     * Task classes
     */
    /**
     * Brings the cache records of the playlist's tracks in line with the files on disk and the
     * playback state of the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields at once.
         * The task reads playlist, audioService and cacheService from a background thread.
         */
        Audio149659 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean didReset = false;
            // Returns false and changes nothing when either the playlist or the cache service is
            // missing.
            if (playlist != null && activity.cacheService != null) {
                // Read the user's cache and download settings
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the current item is the empty item, so
                    // no row counts as current and any playing or streaming record is marked
                    // stopped.
                    AudioItem currentItem = matchesService
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned record is unpinned when its file is missing, when it
                                // has no file name, or when caching is turned off.
                                if (cacheItem.pinned) {
                                    // Unpin items whose files are gone
                                    boolean foundInFilesystem = cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!foundInFilesystem) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        didReset = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Clear downloaded flags for files that have vanished
                                    boolean foundInFilesystem = cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (foundInFilesystem) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    didReset = true;
                                }
                                // Restart any queued items
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records restart only when automatic download is enabled
                                // and the item can be downloaded and is not live.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!matchesService || !isCurrent)) {
                                    // Stop any items no longer playing
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    didReset = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched when stopped.
                            if (matchesService && isCurrent) {
                                // Set the playing/streaming state of the current item if we are
                                // playing, otherwise set paused
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didReset = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    didReset = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only check the cached files, since the playback state is unknown
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // Unpin items whose files are gone
                                    boolean foundInFilesystem = cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!foundInFilesystem) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        didReset = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Clear downloaded flags for files that have vanished
                                    boolean foundInFilesystem = cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (foundInFilesystem) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    didReset = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any record changed, so the UI can skip redrawing when nothing did.
            return didReset;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. Rows are redrawn only when the task was not cancelled and
            // changed at least one record.
            boolean didReset = (Boolean) result;
            if (!isCancelled() && didReset && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Receiver classes
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the audio service's state, position, now-playing text, track
     * change and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handler for the broadcasts of the player service.
         *
         * @param context the standard broadcast receiver parameter
         * @param intent  the intent defined at onStart()
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts about other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws on a missing
                // or unknown value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets
                    // progress before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlaybackButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlaybackButtons(true);
                        stopBlinking();
                        break;
                    // Paused switches back to the play button and starts blinking the current
                    // time. Playing or Preparing stop the blink.
                    case Paused:
                        // Enable blinking of the current time
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing or paused markers follow
                // the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to a seek bar already cached; a null bar drops the
                // update.
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra(
                            "com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitleValue = intent.getStringExtra(
                        "com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". A real text arriving while the service is
                // stopped blanks the title instead, unless "no track" is already shown.
                if (trackTitleValue == null || trackTitleValue.length() == 0) {
                    trackTitleValue = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitleValue = "";
                    }
                }
                setTrackTitle(trackTitleValue);
            } else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before the playlist
                // field is replaced: true when the service has no list or holds the old one.
                boolean matchesService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Update the playlist, keeping the current modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio149659_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Refresh the UI and store the playlist for later use
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // A loaded list is saved again at once, which refreshes its stored copy.
                    savePlaylist();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // After a reload, blinking is restarted when the service is paused on this
                    // list, just as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so build one
                expandPlaylist();
            } else if ("com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like loading but without savePlaylist, since the expand
                // request already asked the manager to save.
                boolean matchesService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Update the playlist, keeping the current modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Audio149659_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Refresh the UI (saving is already under way)
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no expanded playlist could be read.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev349673.app607991.Audio149659.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect: it stops the spinner that expandPlaylist started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A missing type extra defaults to the ringtone label, so getSoundLabel gets a
                // valid type.
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getSoundLabel(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
