/*
 * Runs a playlist screen for audio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and drives a bound AudioService: commands go out as startService intents, while
 * state is read straight from the binder's service reference. A second bound service,
 * AudioCacheService, tracks downloads, and CacheSyncTask reconciles each item's cache state with
 * the playlist in the background once that service connects. Local broadcasts from the audio
 * service, the playlist manager and the ringtone service reach three receivers that are registered
 * in onStart and unregistered in onStop, and they update the seek bar, title, time labels and list
 * rows. Shuffle and repeat modes are stored in SharedPreferences and applied to both this
 * activity's playlist and the service's playlist.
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

/**
 * An activity that manages a custom audio/radio app
 */
public class Audio149420 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound assignment.
     */
    final private static int REQUEST_CODE_DOWNLOAD_PERMISSION = 50;
    /**
     * These three codes serve two roles. They are the runtime permission request codes for
     * external storage, and they are the selector that setAsSound and onRequestPermissionsResult
     * map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    final private static int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    final private static int REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION = 2;
    final private static int REQUEST_CODE_ALARM_SOUND_PERMISSION = 3;

    /**
     * Ids for the managed dialog flow. Showing DIALOG_PROGRESS makes onPrepareDialog start the
     * metadata fetch for pendingTrackItem, and the fetch result then shows DIALOG_TRACK_INFO
     * filled from the trackInfo fields.
     */
    final private static int DIALOG_TRACK_INFO = 2;
    final private static int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id to choose the action,
     * and reads the playlist position from the menu item's id, which onCreateContextMenu sets to
     * that position.
     */
    final private static int CONTEXT_GROUP_RINGTONE = 1;
    final private static int CONTEXT_GROUP_NOTIFICATION = 2;
    final private static int CONTEXT_GROUP_ALARM = 3;
    final private static int CONTEXT_GROUP_SHARE_TRACK = 4;
    final private static int CONTEXT_GROUP_TRACK_INFO = 6;
    final private static int CONTEXT_GROUP_PLAY_PLAYLIST_FROM = 11;
    final private static int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 12;
    final private static int CONTEXT_GROUP_DOWNLOAD_ALL = 13;
    final private static int CONTEXT_GROUP_PLAY = 14;
    final private static int CONTEXT_GROUP_PLAY_SINGLE = 15;
    final private static int CONTEXT_GROUP_PAUSE = 16;
    final private static int CONTEXT_GROUP_STOP = 17;
    final private static int CONTEXT_GROUP_RESTART = 18;
    final private static int CONTEXT_GROUP_DELETE = 19;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstLaunch = true;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation, created when the cache service connects and cancelled in
     * onStop so it does not keep running against an unbound service.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Root of the track info dialog layout, inflated in onCreateDialog; onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in the track info dialog. They are written by
     * showTrackInfo or by the file metadata listener, read by onPrepareDialog, and round-tripped
     * through the instance state bundle so the dialog can be refilled after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set when track info is chosen from the
     * context menu, cleared when a result arrives or the fetch is cancelled, and saved under
     * GettingTrackInfo so an interrupted fetch is known after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it
     * and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null. hasNewHtml compares against
     * it, so that stream's info dialog opens with empty metadata instead of fetching again; it is
     * written from the metadata listener callback and kept in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager. In that case the
     * playlist is loaded or expanded through the manager service, saved in onStop, and reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once a playlist and a service are both present; refreshList and
     * onServiceConnected consume it and reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu starts the progress once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheApi pendingCacheTask;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Callers compare
     * it with the no_track string to decide whether the title may be overwritten, and it is saved
     * in the instance state.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme id has not been resolved yet; onCreate fills it from AppInfo, and the
     * share actions use it to get the app name.
     */
    int defaultTheme = -1;
    /**
     * pendingRequestCode keeps one of the REQUEST_CODE_* sound codes and pendingRingtoneType keeps
     * the playlist position, both across permission prompts; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new status message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Holds the return value of bindService in onStart and is set true again on connection; onStop
     * unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Tint colors for the player controls. They start at a fixed value and are replaced by
     * applyToolbarColors; updateShuffleIndicator and updateRepeatIndicator use primary for an
     * active mode and secondary for an inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only while connected. bindRequested marks a bind that is still in
     * flight, so onStart and playTrackAt do not bind twice, and onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context and options menu entries; onCreateContextMenu,
     * onContextItemSelected and onCreateOptionsMenu all check them, and all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Visibility the blink timer applies to the current-time label on its next tick.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service plays it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * activity's playlist, runs any pending auto-play and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through a reference whose get() may return null,
            // which is why every later step checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();
            if (audioService != null) {
                // isPlayingThisPlaylist only compares playlists, so the extra Paused check limits
                // the blinking time label to a paused track of this list.
                if ((isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            Playlist svcPlaylist;
            if ((playlist != null) && (audioService != null)) {
                svcPlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it gets this one without
                // auto-starting. If it already holds an equivalent list, the activity adopts the
                // service's instance so the current index and state shown match what is playing.
                // Otherwise the service keeps its own, different list.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Plays the requested track only when the service is stopped or holds a different
                // playlist, so reopening the screen does not interrupt this list's playback. The
                // request is cleared either way, so it runs once.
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
            // Indicators are drawn from the saved preferences first, falling back to the playlist
            // or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects and preloads the cache data files,
     * then starts CacheSyncTask, which needs the service reference set just before.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The current file is set before the preload, in this order, and CacheSyncTask starts
            // only after both calls return.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio149420_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio149420.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while playback is paused. timeVisible holds the state for the next tick. stopTimeBlink
     * stops the timer and forces the label visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (timeVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        timeVisible = !timeVisible;
                    }
                }
            }

    );
    /**
     * Refreshes the seek bar and time label from the service, then reschedules itself one second
     * later while the service is playing. Once playback stops it stops posting, and updateControls
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition means there is no position, and the label then shows
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item's tags. A title with any of artist, album or year gets them
     * in parentheses, for example title Song, artist A and year 2001 give "Song (A, 2001)", and a
     * remote item has its URI appended after a space. An item without a title falls back to its
     * URI alone.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Artist, album and year appear only when they are non-empty, in that order,
                // separated by ", ". With only an album X the result is "Song (X)".
                if (hasArtist || hasAlbum || hasYear) {
                    String suffix = title + " (";
                    if (hasArtist) {
                        suffix += artist;
                        if (hasAlbum) {
                            suffix += ", " + album;
                        }
                        if (hasYear) {
                            suffix += ", " + year;
                        }
                    } else if (hasAlbum) {
                        suffix += album;
                        if (hasYear) {
                            suffix += ", " + year;
                        }
                    } else if (hasYear) {
                        suffix += year;
                    }
                    suffix += ")";
                    title = suffix;
                }
                // Only the titled branch appends the URI of a remote item; the untitled branch
                // below already uses the URI as the whole text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningText = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    listeningText = item.uri;
                }
            }
        }
        // The result goes through the listening_to format only when the inner text is not
        // empty; otherwise an empty string is returned.
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    /**
     * The first argument is one of the REQUEST_CODE_* sound codes and the second is the playlist
     * position. Both are stored as pending so that a permission result arriving later can finish
     * the job.
     */
    private void setAsSound(int ringtoneType, int requestCode) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = requestCode;

        // Without external storage write permission, either a rationale dialog is shown first or
        // the permission is requested at once. onRequestPermissionsResult then receives the same
        // sound code and calls setAsRingtone with the stored position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending sound code stored above as the request
                                        // code, so the permission result maps back to the right
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio149420.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, drops the pending
                                        // request so a later result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted: the sound code maps straight to its RingtoneManager
            // type, the work runs immediately and the pending state is cleared.
            switch (ringtoneType) {
                case REQUEST_CODE_ALARM_SOUND_PERMISSION:
                    setAsRingtone(requestCode, RingtoneManager.TYPE_ALARM);
                    break;

                case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION:
                    setAsRingtone(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setAsRingtone(requestCode, RingtoneManager.TYPE_RINGTONE);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing
     * maxAgeMillisecs as the maximum age extra. The outcome comes back to PlaylistManagerReceiver
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.action.LOAD", null,
                this, Audio149420_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149420_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Receives stream metadata for a live item, or ShoutcastInfo.empty() when the stream failed
     * before. It clears the fetch state, then on the handler removes the progress dialog, fills
     * the dialog fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // With no metadata, only the item title is shown and the Shoutcast section
                    // stays hidden, because onPrepareDialog hides empty sections. With a song
                    // title, the dialog title becomes the item title, two line separators, then
                    // the song title.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the Shoutcast section as five lines: status online or offline
                        // (any non-zero online value counts as online), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString((info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + br;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Streams carry no file tags, so artist, album and year are cleared, which
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result starts the description scrolled to the top; a saved position
                    // applies only when the dialog is rebuilt from the instance state.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio149420.this.showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * An active shuffle tints the button with primaryColor. Any other mode restores the shuffle
     * icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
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

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, shuffling each
     * when SHUFFLE is chosen. The service's list is shuffled again only when it does not hold the
     * same tracks as this one, or when this activity has no playlist. The mode is then saved, and
     * statusText is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        Playlist svcPlayList;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        svcPlayList = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlayList != null) {
            svcPlayList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? (!svcPlayList.hasSameTracks(playlist)) : true) {
                    svcPlayList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Stored as the enum constant's name. getSavedShuffleMode reads it back with valueOf,
        // which throws IllegalArgumentException for an unknown name, so renaming a ShuffleMode
        // constant breaks values already stored.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The on-screen buttons pass a message here; the options menu passes null and changes the
        // mode silently.
        if ((statusText != null) && (statusText.length() > 0)) {
            showToast(statusText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, and ALL_TRACKS and OFF show the plain repeat icon. Both
     * repeat modes use the primary tint; OFF and any other value use the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this activity's playlist, redraws the indicator and
     * stores the enum name under REPEAT_MODE, which getSavedRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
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

        if ((statusText != null) && (statusText.length() > 0)) {
            showToast(statusText);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button constant. Dismissing with
     * back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
     * the service holds this playlist, so while another list plays the play button stays visible
     * even when true is passed.
     */
    private void updatePlayPauseButtons(boolean showStopNotPlay) {
        boolean showStop = showStopNotPlay && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // true if the cache service has a file for the given item name on storage
    private boolean cachedFileExists(String name) {
        return (audioCacheService != null) && (name != null) && (name.length() > 0)
                && new File(audioCacheService.getItemPath(name)).exists();
    }

    /**
     * True for a non-null URI other than the last one that failed. A stream that failed once is
     * not fetched again until another stream fails and replaces lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Empty or null text shows nothing. The toast is created on first use and then reused with new
     * text.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * On Android 6 and later, ringtone changes need the write-settings permission. The pending
     * code and position are stored, OK opens the system screen for this package, and
     * onActivityResult re-checks canWriteSettings before resuming setAsSound.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int requestCode) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = requestCode;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Started for a result, so the code is
                                // REQUEST_CODE_DOWNLOAD_PERMISSION, the one onActivityResult looks
                                // for.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                                startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The label is looked up lazily and kept; a missing view is skipped without error.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means no color was supplied, so the primary color comes from the toolbar theme attribute;
     * when that attribute is absent, primaryColor stays unchanged. The secondary color is derived
     * from the same theme and the primary, or equals the primary without a theme, and both tint
     * all player controls below.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid position, item not live, and
     * telephony present when the type is ringtone. Only then does SetRingtoneService get the item,
     * the playlist folder and the type. Each failure shows a toast, and the service reports back
     * through SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {

                        // A device without a phone radio cannot take a ringtone, but notification
                        // and alarm sounds still go ahead.
                        if (!hasTelephony()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily like the total-time label; the same view is the one the blink timer
     * toggles.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, gives the service this playlist and sends the play
     * action with the index. Clearing titleView makes the next updateControls refetch the title
     * from the service. When not yet bound, it binds with the same intent and the connection
     * callback updates the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so nothing plays before refreshList has attached
        // one.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);
            startService(audioIntent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Lower-cases the prefix and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value, so callers
     * must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Records the text in statusText even when no view exists yet. The view reference is dropped
     * in onStop and in playTrackAt and looked up again here.
     */
    private void setTrackTitle(String name) {
        statusText = name;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(name);
        }
    }

    /**
     * Builds a playlist through the expander with the saved shuffle and repeat modes and publishes
     * it as the manager's current playlist. It then starts the EXPAND action with the track
     * resource arrays, asks for a save afterwards and shows refresh progress.
     * PlaylistManagerReceiver stops the progress on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Playlist selectedPlaylist = null;

        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio149420_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio149420/playlist_8";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        selectedPlaylist = expander.build();

        // The built playlist is handed to the manager before the expand intent is sent.
        Audio149420_PlaylistManager.setCurrentPlaylist(selectedPlaylist);

        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", R.array.Audio149420_track_files);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio149420_track_titles);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio149420_track_descriptions);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio149420_track_types);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149420_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * The first call creates the adapter, with this activity as its click and context-menu
     * listener. Later calls swap the playlist into the existing adapter. Pending auto-play then
     * starts only when the service is stopped, or paused on a different playlist. With the service
     * paused on this same list nothing plays, but the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio149420));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        // Auto-play needs both a playlist and the service, so requests made before either exists
        // wait here or in onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file holds the modes, separate from the per-activity file that
     * getPreferences uses for the scroll position.
     */
    final private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode falls back to OFF for a missing key, so the saved value wins whenever
     * preferences are available. The playlist, the service and then OFF are consulted only when
     * getSharedPreferences returns null.
     */
    final private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    /**
     * Same precedence as getRepeatMode: a saved or default SEQUENTIAL value from preferences comes
     * before the playlist and service values.
     */
    final private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException rather than return null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index that saveScrollState stored, or to the top when none was stored.
     */
    final private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0. The
     * playlist's playback state name and current index are written in the same commit.
     */
    final private void saveScrollState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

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
     * True whenever the service holds an equivalent playlist, whatever its playback state, so
     * callers check isPlaying or isPaused separately.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true
        );
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE disables the
     * ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * With the menu ready, the refresh item's action view is expanded as the progress indicator.
     * Otherwise the request is deferred through startProgressWhenReady.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and clears any deferred request, so a later menu
     * creation does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call. With the service on this playlist it enables seeking,
     * shows duration and position and starts the one-second progress loop while playing. Otherwise
     * it resets every control to an idle state and redraws the list rows.
     */
    private void updateControls() {

        if (((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null)) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is replaced only when the view is not cached, no status is
                    // recorded, or "no track" is showing, so an error message set by the receiver
                    // survives.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeString;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00.
                    setTotalTime(((duration != -1) ? TimeFormatter.format(duration) : "0:00"));

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. A drag seeks the service only while it
                // holds this playlist, but the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                }); // end of implementation of OnSeekBarChangeListener
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes this playlist to the manager, then asks it to write the JSON file; onStop calls
     * this for expandable playlists when the manager is idle.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.action.SAVE", null,
                this, Audio149420_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149420_playlist.json");
        Audio149420_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time label has been looked up, because the stop also forces that
     * label visible.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        // The event name and activity title are computed here, but the values are not passed
        // anywhere in this method.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id so onContextItemSelected can find the
     * track. The track info entry needs a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio149420_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_DOWNLOAD_PERMISSION:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                        setAsSound(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the on-screen controls. Play hands the service this playlist and its current index;
     * pause and stop go straight to the service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        } else {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    audioIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the playlist's current index moves and the rows are redrawn, with
                // no playback started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, using the saved mode as the current one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the new
                // mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();

        // Menus without a position, where the item id is -1, go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // From Android 6 on, a sound needs the write-settings permission first;
                    // setAsSound then checks external storage permission before handing off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                        } else {
                            setAsSound(REQUEST_CODE_RINGTONE_PERMISSION, position);
                        }
                    } else {
                        setAsSound(REQUEST_CODE_RINGTONE_PERMISSION, position);
                    }
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, position);
                        } else {
                            setAsSound(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, position);
                        }
                    } else {
                        setAsSound(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
                        } else {
                            setAsSound(REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
                        }
                    } else {
                        setAsSound(REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
                    }
                }
                break;

            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        // onPrepareDialog reads this item to choose and start the right metadata
                        // fetch.
                        pendingTrackItem = item1;
                        showDialog(DIALOG_PROGRESS);
                        // this kicks off an async operation to retrieve info - must handle the rest from onPrepareDialog()
                    }
                }
                break;

            case CONTEXT_GROUP_SHARE_TRACK:
                if (contextShareEnabled) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // The text comes from the item's tags; if that yields nothing, the app
                            // name fills the share message instead.
                            String listeningText = buildListeningText(item1);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Queues a download that then plays the track. The play intent carries the position,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file, and the cache service fires it when the download completes.
            case CONTEXT_GROUP_PLAY_PLAYLIST_FROM:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if ((item1 != null) && item1.isDownloadable() && !item1.source.isLive()) {
                        // PendingIntent.getService returns an existing PendingIntent when the
                        // request code and intent match, so fresh request codes from IdGenerator
                        // keep each play and load request separate.
                        int reqCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;

                        Intent playIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio149420_PlaylistManager.getPrefsName());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
                        }

                        intent = Audio149420_PlaylistManager.createLoadIntent(this,
                                "Audio149420_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise an equivalent
                            // DOWNLOAD intent with the AUTOPLAY extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads the item only if absent, with AUTOPLAY false, so nothing plays when the
            // download completes. Live and non-downloadable items are skipped.
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if ((item1 != null) && item1.isDownloadable() && !item1.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(item1.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Calls cancelDownload for the chosen item's URI, and only when the cache service is
            // bound.
            case CONTEXT_GROUP_DOWNLOAD_ALL:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_SINGLE:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service holds.
            case CONTEXT_GROUP_PAUSE:
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case CONTEXT_GROUP_STOP:
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // For the current track of the active list this seeks to 0 and zeroes the cache item
            // size. For any other row it only zeroes the cached size, which needs the cache
            // service. Rows are redrawn when either path ran.
            case CONTEXT_GROUP_RESTART:
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        restarted = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item1.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate has to run first, because it sets the content view that every
        // findViewById below relies on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio149420_activity_title);

        // Inflates the player controls into the stub. View.NO_ID leaves the inflated root with the
        // id from its own layout, and a null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used without a null check here and in
        // the adapter calls elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1) {
            defaultTheme = AppInfo.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState; each key must
        // match the one written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was interrupted by recreation.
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch can ask for a track to start; the request waits until both the playlist and
            // the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the playlist manager idle, an expandable playlist is loaded through the manager,
        // with a zero maximum age while track info is pending or shown. A non-expandable one is
        // built straight from resources and shown at once.
        if (!Audio149420_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio149420_track_types,
                    R.array.Audio149420_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;        // default to refresh once a day
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio149420/playlist_8";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio149420_track_files,
                        R.array.Audio149420_track_titles, R.array.Audio149420_track_descriptions,
                        R.array.Audio149420_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its pending broadcast delivers the playlist. The flags
            // are computed only on a fresh start, because a restored state already holds them, and
            // progress is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio149420_track_types,
                        R.array.Audio149420_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio149420_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // First tint from theme colors; onToolbarSwatchReady may replace it later.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. Closing the info dialog by OK or cancel clears
     * showingTrackInfo, and cancelling the progress dialog cancels any running fetch and removes
     * the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder dialogBuilder;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialogBuilder = new AlertDialog.Builder(this)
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
                        });

                dialog = dialogBuilder.create();
                break;

            case DIALOG_PROGRESS:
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
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is pinned to the action bar with its icon; when off,
        // it is removed.
        if (optionsShareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh makes sense. A progress request made before
        // the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the references to the pending item and the
     * service.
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
     * Repeat options need a playlist. The shuffle entries leave handled false, so the superclass
     * also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareMessage = "";

        Intent intent;
        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;

            // Prefers the service's now-playing text plus a remote URI. Without a service track,
            // the text comes from the playlist's current item, and without either it falls back to
            // the app name.
            case R.id.share:
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currItem = audioService.getCurrentItem();
                    if ((currItem != null) && currItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareMessage = buildListeningText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry always shows the no-current-track toast and moves nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so restoreScroll finds it after recreation
        // or a playlist refresh.
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields, or starts the metadata fetch when the
        // progress dialog is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section, whether artist, album, year, Shoutcast or description, is shown
                // with its heading and divider when its text is non-empty and hidden entirely when
                // the text is empty or null.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the no-title string instead.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView theText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (theText != null) {
                            theText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (theText != null) {
                            theText.setText(trackInfoArtist);
                            theText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    theText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (theText != null) {
                            theText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (theText != null) {
                            theText.setText(trackInfoAlbum);
                            theText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    theText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (theText != null) {
                            theText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (theText != null) {
                            theText.setText(trackInfoYear);
                            theText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    theText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (theText != null) {
                            theText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (theText != null) {
                            theText.setText(trackInfoShoutcast);
                            theText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    theText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (theText != null) {
                            theText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (theText != null) {
                            theText.setText(trackInfoDescription);
                            theText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; before layout the scroll view cannot move to the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // The item is copied into a final local so the callbacks below can use it after
                // pendingTrackItem is cleared.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (handler != null) {
                        // With nothing to fetch, the progress dialog removes itself on the handler
                        // rather than from inside this callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                    break;
                }

                // Live streams get Shoutcast metadata unless this URI failed last time, in which
                // case the dialog opens with empty info. A null result records the URI as failed
                // before the dialog is shown.
                if (item.source.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(FileInfo i) {
                            // A null result is treated as an empty FileInfo, so the dialog still
                            // opens with the item's own title.
                            FileInfo f = i != null ? i : FileInfo.empty();
                            onReadCompleted(f.title, f.album, f.artist, f.year);
                        }
                        
                        public void onReadCompleted(final String title, final String album, final String artist, final String year) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        // A tag title wins over the item title only when it is
                                        // non-empty.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        Audio149420.this.showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets. A non-empty folder is
                    // prefixed, so folder Audio149420 and URI a.mp3 give Audio149420/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask t = new AssetInfoTask(listener);
                        trackInfoTask = t;
                        try {
                            String path = item.uri;
                            String itemFolder = (playlist != null) ? playlist.folder : "Audio149420";
                            if ((itemFolder != null) && !"".equals(itemFolder)) {
                                path = itemFolder + "/" + path;
                            }
                            t.execute(getAssets().openFd(path));
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks are read by URI in a background task that reports
                        // through the same listener.
                        FileMetadataTask t = new FileMetadataTask(listener);
                        trackInfoTask = t;
                        t.execute(new String[]{item.uri});
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the current shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem selected = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem selected;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts from OFF, so any mode without its own case ticks the off entry.
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                selected = repeatMenu.findItem(repeatId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code names the sound type, and pendingRingtoneType holds the playlist position.
     * A grant triggers setAsRingtone, and the pending pair is cleared afterwards in every case,
     * including refusal and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ALARM_SOUND_PERMISSION:       // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_RINGTONE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist the ad is refreshed. An EXPANDED status re-expands,
        // and a SAVED one reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio149420_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        Object retainedObject;

        // Marks that a configuration change is retaining state; onPause clears it.
        retainingConfig = true;
        retainedObject = super.onRetainCustomNonConfigurationInstance();
        return (retainedObject);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An unfinished fetch is saved so onCreate can tell that track info was being fetched.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is shown, because trackInfoView
        // may outlive it.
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
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to the audio service with its START action once per start; bindRequested covers
        // the time before the connection callback arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a failed bind is retried on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        {
            // Each receiver is registered only if absent, and onStop unregisters and nulls it, so
            // repeated starts do not register twice.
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
                IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) {
                    broadcastManager.registerReceiver(playlistManagerReceiver, filter);
                }
            }
        }
        // Draws the controls from the current service state; if not yet connected,
        // onServiceConnected refreshes them again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio149420_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or when a bind is still pending; unbindService accepts a
        // connection whose bind has not completed yet.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Drops cached views so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // The blink restarts from onServiceConnected when the screen starts again while paused.
        stopTimeBlink();
        stopRefreshProgress();
    }

    /**
     * A real primary swatch paints the controls' background. The secondary swatch is passed on and
     * becomes primaryColor for the control tint, while -1 falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondaryColor);
    }

    /**
     * An empty override, so the superclass's leave-hint handling does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts, but ignores everything while the service holds a different
     * playlist, so another list's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopping blanks the title unless it already reads "no track".
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateControls reads the new duration and restarts the one-second
                        // progress loop for this track.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the seek bar and the label only while the seek bar is
                // cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". While stopped, incoming text blanks the title
                // instead, unless "no track" is already shown.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line, which later updates replace.
                String errorMessage = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A load or expansion replaces this activity's playlist,
     * keeps the saved modes, syncs the service, redraws the list and indicators, and on a failed
     * load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist svcPlaylist;
            String action = intent.getAction();

            Playlist loadedPlaylist;
            if ("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one equivalent to the old list. The new list is then handed to the
                // service again after the sync.
                boolean playlistChanged = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loadedPlaylist = Audio149420_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // the service keeps its own playlist unless it is the same one or one that matches
                    syncService:
                    if ((audioService != null) && (playlist != null)) {
                        svcPlaylist = audioService.getPlaylist();
                        if (svcPlaylist != null) {
                            Playlist.verifyState();

                            // A matching list keeps the service's position. An equivalent but not
                            // matching list re-finds the current track: the service's index stays
                            // if its item is still the current one, otherwise the item is looked
                            // up by identity and then by URI. For example, a playing URI at index
                            // 5 of the new list makes 5 current.
                            if (!svcPlaylist.matches(playlist)) {
                                if (!svcPlaylist.isSameAs(playlist)) {
                                    break syncService;
                                }
                                int newIndex = svcPlaylist.getCurrentIndex();
                                if ((newIndex == -1) || !AudioItem.areSame(svcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        newIndex = playlist.indexOf(currentItem);
                                        if (newIndex == -1) {
                                            newIndex = playlist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        newIndex = -1;
                                    }
                                }

                                if (playlist.isValidIndex(newIndex)) {
                                    playlist.setCurrentIndex(newIndex);
                                }
                            }
                            // Copies the service's playback state so the list shows play or pause
                            // correctly.
                            playlist.playbackState = audioService.getPlaybackState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    if (audioService != null) {
                        // A paused track of this list resumes the time-label blink after the
                        // reload.
                        if ((isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt by expansion.
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same sync as a load; saving was requested in the expand
                // intent, and the refresh progress ends here.
                boolean playlistChanged = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loadedPlaylist = Audio149420_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncService:
                    if ((audioService != null) && (playlist != null)) {
                        svcPlaylist = audioService.getPlaylist();
                        if (svcPlaylist != null) {
                            Playlist.verifyState();
                            if (!svcPlaylist.matches(playlist)) {
                                if (!svcPlaylist.isSameAs(playlist)) {
                                    break syncService;
                                }
                                int newIndex = svcPlaylist.getCurrentIndex();
                                if ((newIndex == -1) || !AudioItem.areSame(svcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        newIndex = playlist.indexOf(currentItem);
                                        if (newIndex == -1) {
                                            newIndex = playlist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        newIndex = -1;
                                    }
                                }

                                if (playlist.isValidIndex(newIndex)) {
                                    playlist.setCurrentIndex(newIndex);
                                }
                            }
                            playlist.playbackState = audioService.getPlaybackState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // is acted on, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reports SetRingtoneService results as toasts. A missing type extra is named as a ringtone,
     * and errors show the service's message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reconciles cache item state with the playlist in the background. Pinning follows the cache
     * setting and whether the file exists, stale playing states are cleared, and the current track
     * takes the service's state. It returns whether anything changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio149420 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Both the playlist and the bound cache service are needed; otherwise nothing changes
            // and false is returned.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean cacheNewItems = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    boolean activeSong = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays this list, its current item marks the current row.
                    // Otherwise AudioItem.empty() is compared instead.
                    AudioItem currItem = (activeSong) ? audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUrl = item.uri;
                        boolean isCurrent = item.isSameAs(currItem);
                        if (activity.audioCacheService.hasItem(trackUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                            // Pinned items lose the pin when caching is off or their file is gone.
                            // Downloaded, unpinned items are pinned when caching is on and the
                            // file exists, and otherwise reset to NONE.
                            if (cacheItem.pinned) {
                                if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemPinned(trackUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(trackUrl, true);
                                } else {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, queued downloadable non-live items are
                            // fetched if absent. Rows still marked playing or streaming that are
                            // not the active current track become STOPPED.
                            if (cacheNewItems && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.downloadIfAbsent(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!activeSong || !isCurrent) {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track takes STREAMING or PLAYING while playing, or PAUSED
                        // while paused. Any other service state leaves the row as it is.
                        if (activeSong && isCurrent) {
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                newState = (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemState(trackUrl, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service, only the pinning rules run; playing states are
                    // left unchanged.
                    int numItems = playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String trackUrl = item.uri;
                        if (activity.audioCacheService.hasItem(trackUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                            if (cacheItem.pinned) {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemPinned(trackUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(trackUrl, true);
                                } else {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds. A cancelled task never redraws.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
