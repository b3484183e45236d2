/*
 * Runs an audio playlist screen. It binds AudioService for playback and AudioCacheService for
 * cached downloads, gets its Playlist from Audio150215_PlaylistManager, and shows playback in a
 * seek bar, time labels, play and pause buttons and shuffle and repeat indicators. Both services
 * are bound and three local broadcast receivers are registered in onStart, and all of them are
 * released in onStop. The playlist field is handed to the service: when the service holds the same
 * playlist, the controls act through the service, and otherwise they only move the local
 * selection. Context-menu actions set ringtones, share text, fetch track info in background tasks
 * and manage cached files.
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
 * Implements the adapter's item-click and context-menu callbacks, so a tap on a row reaches
 * onItemClick and a long press reaches onCreateContextMenu. Every control button shares the single
 * onClick handler, which branches on the view id.
 */
public class Audio150215 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    private static boolean isFirstRun = true;

    /**
     * Set from the binder in cacheConnection and kept after a disconnect. Every cache action
     * checks it for null and falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound becomes true only once the connection arrives. cacheBindRequested is set before
     * bindService, so a second onStart during a pending bind does not bind twice. onStop clears
     * both flags.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Background colour from the last toolbar swatch, applied to the music_controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * A new task is created each time the cache service connects. onStop cancels it, and its loop
     * checks isCancelled on every item.
     */
    private AudioCacheSyncTask cacheTask;
    /**
     * Created in onCreate. updatePlayerState, the receivers and playTrack use recyclerView without
     * a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh menu item only when needRefreshAction is set; showRefreshAction expands
     * its action view as a busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the options menu existed, so that
     * onCreateOptionsMenu can start the indicator once the item is found. It is kept across
     * recreation in the saved state.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable, either from Playlist.isExpandable or from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist is built by expansion through the manager service and not straight
     * from resource arrays. It controls saving in onStop and the reload check in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and resets the field, so there is never more than one registration per
     * receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheApi cacheHelper;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //-------------------------------------------------
    // Shoutcast Track Info
    //-------------------------------------------------
    boolean showingTrackInfo;
    /**
     * Inflated anew each time onCreateDialog builds the track-info dialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is reset to 0 for each new info, saved
     * while the dialog shows, and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track-info dialog. showTrackInfo fills them, the instance state keeps
     * them across recreation, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. Setting it before showDialog(DIALOG_GETTING_INFO) is what
     * lets onPrepareDialog start the fetch; it is saved as a Parcelable so a fetch in progress
     * survives recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Current fetch task. Cancelling the progress dialog or destroying the activity cancels it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null. isNewHtml then skips the
     * network for that uri and shows empty info. It is declared volatile so that a write made on
     * one thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    //-------------------------------------------------
    // Theme colors
    //-------------------------------------------------
    private int primaryColor = -536870913;
    /**
     * Both colours start at the same constant and are replaced by applyThemeColors from onCreate
     * and onToolbarSwatchReady. The primary colour marks active controls and modes, the secondary
     * one inactive modes.
     */
    private int secondaryColor = -536870913;

    //-------------------------------------------------
    // Playlist/service data
    //-------------------------------------------------
    private Playlist playlist;
    /**
     * Taken from the binder in audioConnection. It is not cleared on disconnect or unbind, only in
     * onDestroy, so code that checks it for null can still see a service that is no longer bound.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only after onServiceConnected. bindRequested guards against a second
     * bind from onStart or playTrack. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set to false in onCreate. It asks for track 0 to be played once the playlist and the service
     * are both ready, and refreshAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    //-------------------------------------------------
    // Config data
    //-------------------------------------------------
    private boolean ringtoneAllowed = true;
    /**
     * These flags gate both the context-menu entries and their handlers. Each starts true and
     * nothing here changes it.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu forces the share item into the action bar with an icon;
     * otherwise it removes the item.
     */
    private boolean shareInActionBar = true;
    /**
     * -1 means not yet known. onCreate fills it from AppInfo.getThemeId, and the share fallback
     * text uses it to look up the app name.
     */
    int stationId = -1;

    //-------------------------------------------------
    // State
    //-------------------------------------------------
    private int pendingPermissionRequest = -1;
    /**
     * Permission state carried across dialogs, the settings screen and the permission callback; -1
     * means nothing is pending. The request field holds code 1, 2 or 3 for ringtone, notification
     * or alarm. Despite its name, the type field holds the playlist position, because callers pass
     * the position in that argument.
     */
    private int pendingRingtoneType = -1;

    //-------------------------------------------------
    // GUI elements
    //-------------------------------------------------
    private TextView titleView;
    /**
     * Views are looked up lazily and cached. onStop clears titleView and seekBar so they are
     * looked up again, and playTrack also clears titleView.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle, also kept when the view is missing. Comparing it to the
     * no_track string decides whether a new title or an empty string may replace it, and onCreate
     * restores it.
     */
    private String statusText;

    //-------------------------------------------------
    // Blinker animation
    //-------------------------------------------------
    private boolean blinkVisible = false;
    /**
     * While playback is paused, each blinker tick flips currentTimeView between visible and
     * invisible. blinkVisible holds the state the next tick will apply. resetBlinker stops the
     * ticks and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //-------------------------------------------------
    // Progress updater
    //-------------------------------------------------
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and the elapsed-time label from the service and reposts itself every
     * 1000 ms only while the service reports playing, so the ticks stop by themselves on pause or
     * stop. updatePlayerState starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                String progressText;

                // A position of -1 means the service has no position to report, so the label falls
                // back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    progressText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    progressText = "0:00";
                }

                setCurrentTime(progressText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing separate
     * toasts.
     */
    private Toast toast = null;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once by onServiceConnected or refreshAdapter, whichever finds both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    //-------------------------------------------------
    // Screen orientation
    //-------------------------------------------------
    private int displayRotation = -1;

    //-------------------------------------------------
    // Dialog ids
    //-------------------------------------------------
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Connection to the audio playback service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Syncs the screen and the playlist with a service that has just connected. If the service
        // already holds a non-empty playlist that is the same as ours, the service's object is
        // adopted so both share it. A service with no playlist or an empty one receives ours
        // instead. In both cases startIndex is reset to 0 and auto-start is turned off.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls before anything else, since a service can connect while it is
            // already playing or paused.
            updatePlayerState();

            // Restarts the paused blink that onStop stopped when the screen went away.
            if (audioService != null && isServiceOnCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy when it holds the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter must be pointed at the adopted object too, otherwise row
                        // states would come from a copy the service no longer changes.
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

                // A requested track is played only if the service is stopped or on another
                // playlist, so a track already playing from this list is not restarted. For
                // example, with AutoPlayTrack=3 while the service plays this list, nothing
                // restarts, yet autoPlayTrack still goes back to -1.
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

            // The service may now supply the shuffle and repeat modes, so the indicators are
            // redrawn.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Builds the share text. Example: title "Song", album "A", no artist, year "1999" gives "Song
     * (A, 1999)". A URL item then appends " " and its uri. With an empty title, only the uri is
     * used. A non-empty result is wrapped in the listening_to string; otherwise an empty string is
     * returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Empty stays empty when the item is null, or when it has neither a title nor a uri; the
        // caller then falls back to an app-name message.
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Separators are only placed between parts that are present. Artist "B" and year
                // "2001" without an album give "Song (B, 2001)", and an album alone gives "Song
                // (A)".
                if (haveAlbum || haveArtist || haveYear) {

                    title += " (";

                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }

                    } else if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " + year;
                        }

                    } else {
                        if (haveYear) {
                            title += year;
                        }
                    }

                    title += ")";

                }

                // The uri of a remote item is appended after a space, so shared text carries both
                // the title and the address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlaying = title;

            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; SetRingtoneReceiver
     * defaults a missing extra to TYPE_RINGTONE for that reason.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * From API 23 on, changing system settings needs the user's grant, which
     * Settings.System.canWrite reports. Earlier releases grant it at install time, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True for a non-null uri that differs from the last one whose fetch failed. A failed stream
     * is therefore not fetched again; its info is shown empty instead.
     */
    private boolean isNewHtml(String sourceHtml) {
        return sourceHtml != null && !sourceHtml.equals(lastBadHtml);
    }

    /**
     * Final step of every track-info fetch. The task references are cleared at once, so a later
     * cancel of the progress dialog finds nothing to cancel. The UI work is posted to the handler:
     * it removes the progress dialog, fills the trackInfo fields, and only then calls showDialog,
     * because onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three sections.
                    final String artist = "";
                    final String album = "";
                    final String year = "";
                    String shoutcastInfo;

                    final String lineSeparator = System.getProperty("line.separator");

                    // Both null and the object returned by ShoutcastInfo.empty() (compared by
                    // reference) skip the metadata block, leaving only the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String title;
                        if (info.getSongTitle().length() > 0) {
                            // When a song title is known it goes below the item title after a
                            // blank line, for example "Station", blank line, "Song".
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        trackInfoTitle = title;

                        shoutcastInfo = "";

                        int status = info.online;
                        String statusText;
                        int statusId;
                        // Any non-zero online value counts as online.
                        if (status != 0) {
                            statusId = R.string.metadata_status_online;
                        } else {
                            statusId = R.string.metadata_status_offline;
                        }

                        statusText = getString(statusId);

                        shoutcastInfo += statusText;

                        // Adds four more lines below the status: current and unique listeners,
                        // peak, maximum and bitrate, each taken from its string resource.
                        shoutcastInfo +=
                                lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    // A new info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: primary colour for SHUFFLE and secondary for SEQUENTIAL or any
     * other mode. Switching on a null enum throws NullPointerException, so mode must not be null.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;
            switch (mode) {

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints the repeat indicator and picks its icon: the single-repeat icon for ONE_TRACK, and the
     * plain repeat icon otherwise. OFF uses the secondary colour, ONE_TRACK and ALL_TRACKS the
     * primary one. As with shuffle, mode must not be null.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
     * stores the mode and, when text is given, shows a toast. Each playlist is reshuffled only
     * when the mode is SHUFFLE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            // A service playlist with the same tracks is left alone. One case is when it is the
            // very object in playlist, already shuffled above, so it is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // See if the playlists are different
                boolean equal = playlist != null && audioPlaylist.hasSameTracks(playlist);

                // If so, shuffle the service playlist
                if (!equal) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by enum name under PLAYLIST_MODE. loadShuffleMode reads it back with
        // valueOf, so renaming a constant would make a stored value throw
        // IllegalArgumentException.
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
     * A named preferences file for the modes, separate from the activity-private file that
     * saveScrollPosition uses through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadShuffleMode already falls back to SEQUENTIAL when nothing is stored and returns null
     * only when there are no preferences, so the playlist and service fallbacks below run only in
     * that case.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            // Get mode from current or next playlist if there is one;
            // if not, get it from the service; if there isn't one,
            // just go with the default.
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

    /**
     * Same flow as setShuffleMode, but without reshuffling: the service first, then the local
     * playlist, then the indicator, and the value is kept under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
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

    /**
     * Null or empty text shows nothing, and the first call creates the shared toast.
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
     * As with shuffle, loadRepeatMode returns OFF when nothing is stored, so the fallbacks below
     * only run when there are no preferences.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            // Get mode from current or next playlist if there is one;
            // if not, get it from the service; if there isn't one,
            // just go with the default.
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

    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultValue);
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultValue);
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Redraws both indicators from the stored modes or their fallbacks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getDefaultShuffleMode());
        updateRepeatIndicator(getDefaultRepeatMode());
    }

    /**
     * A colour of -1 means none was supplied, so the primary colour comes from the toolbar_theme
     * attribute. If that attribute is also unset, the previous primary colour stays. The secondary
     * colour equals the primary one unless the theme can derive it through
     * ThemeUtils.getSecondaryColor.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            this.primaryColor = color;
        } else {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                
                this.primaryColor = color;
            }
        }

        this.secondaryColor = this.primaryColor;

        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeContext, primaryColor);
        }

        // Transport buttons, title and time labels take the primary colour. The two mode
        // indicators take the secondary colour here, and updateShuffleIndicator and
        // updateRepeatIndicator retint them later for active modes.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Ringtone files need shared storage; setRingtone refuses with a message unless its state is
     * MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE. A device without telephony therefore loses the ringtone menu entry, and
     * setRingtone refuses the ringtone type there.
     */
    private boolean hasMobileNetwork() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the cache
     * service maps the name to a path, and the file must exist there.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * statusText is stored before the view lookup, so the text survives into onSaveInstanceState
     * even if the layout has no title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The pause button shows only when playback is running and the service is on this screen's
     * playlist; in every other case the play button shows. So a track playing from another list
     * still shows play here.
     */
    private void updatePlayControls(boolean playing) {
        boolean isCurrent = playing && isServiceOnCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the whole player panel from the service. It looks up the seek bar again each time
     * because onStop clears it. When there is no service or it is on another playlist, it resets
     * everything to a "no track" state and refreshes the rows.
     */
    private void updatePlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isServiceOnCurrentPlaylist()) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayControls(false);

            setCurrentTime("0:00");

            String totalTime = "0:00";
            setTotalTime(totalTime);

            setTrackTitle(getString(R.string.no_track));

            resetBlinker();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {

            // The seek bar's maximum is the service duration, so progress, seekTo and
            // TimeFormatter all work in the units that getPosition and getDuration return.
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when there is none yet or it is the no_track text, so an
            // error message or a title set by a broadcast is kept.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String progressText;

            if (position != -1) {
                seekBar.setProgress(position);
                progressText = TimeFormatter.format(position);

            } else {
                seekBar.setProgress(0);
                progressText = "0:00";
            }

            setCurrentTime(progressText);

            int duration = audioService.getDuration();
            String durationText;

            if (duration != -1) {
                durationText = TimeFormatter.format(duration);
            } else {
                durationText = "0:00";
            }

            setTotalTime(durationText);

            // Starts the once-per-second progress ticks; progressUpdater stops them itself when
            // playback stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }

        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on each call. Only user drags act: the service seeks only when
        // it is on this playlist, but the label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {

                    if (isServiceOnCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        // audioService is known to be non-null here, because the first branch returns otherwise.
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Stops the blink and forces the time label visible, so a stop or restart never leaves it
     * hidden mid-blink. Nothing happens while currentTimeView has not been looked up.
     */
    private void resetBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Moves the thumb to 0 and the label to 0:00, looking up the seek bar first if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The main test used throughout the screen: the service exists, a playlist exists, and
     * Playlist.isSameAs says the service holds the same list. Broadcasts, prev and next, seeking
     * and the pause button all depend on it.
     */
    private boolean isServiceOnCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Second step of setting a sound. The code (1, 2 or 3) and the playlist position, passed in
     * ringtoneType, are stored first so the permission callback can finish the job. Without the
     * storage permission, the method either explains and then asks, or asks at once, and returns;
     * onRequestPermissionsResult receives the same code. With the permission it acts now and
     * clears the pending state.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {

        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldExplain) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog uses this one listener for both buttons, so
                                // which decides: positive asks the system, and anything else drops
                                // the pending request.
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio150215.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );

                return;

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                return;
            }
        }

        // The permission is already granted, so perform the action now

        switch (requestCode) {
            // The request code decides the RingtoneManager type: 1 is ringtone, 2 notification and
            // 3 alarm. Example: group 2 at position 5 calls setRingtone(5, TYPE_NOTIFICATION).
            case 1:
                setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * First step on API 23 and above when this app may not change system settings. On OK it opens
     * the system screen for this package with request code 50, and onActivityResult goes on to the
     * storage-permission step once the grant is given.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The same click listener is set for OK and Cancel, so listeners must switch on the button. A
     * dismissal by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage-permission request made with code 1, 2 or 3, using the position held in
     * pendingRingtoneType. An empty grantResults, as for an interrupted request, does nothing. The
     * pending state is cleared for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {

            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Code 50 marks the return from the write-settings screen. If the grant is now present and a
     * request is still pending, the storage step runs next; otherwise the pending state is
     * dropped. super always receives the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {

            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves the state of the playlist
     * plus the position in the list view.
     */
    private void saveScrollPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example on an empty list, and that is stored as 0.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // Uses the activity's own preferences, not the named modes file; restoreScrollPosition
            // reads listIndex back from here.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    /**
     * Scrolls to the stored listIndex, or to 0 if none is stored. refreshAdapter calls it after
     * binding data, so the position applies to the new rows.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * MivorioActivity calls this hook to set the layout; onCreate then expects the music_controls
     * stub and the recycler in audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks run in this order: shared storage mounted, a playlist present, a valid position, not
     * a live stream, and, for the ringtone type only, a telephony-capable device. On success the
     * item, the playlist folder and the type go to SetRingtoneService, and SetRingtoneReceiver
     * shows the outcome. Example: on a device without telephony, TYPE_ALARM passes, while
     * TYPE_RINGTONE shows the wifi message.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item != null) {
            if (item.source.isLive()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                        .show();
                return;
            }

            if (hasMobileNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);

                startService(intent);

            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /** Called when the connection to the service is established. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is pointed at its data file and preloaded before the sync task
            // starts, so the task's hasItem and getItem calls see stored records. The task reads
            // this activity's fields from its background thread.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio150215_cache.dat");
            cacheTask = new AudioCacheSyncTask();
            cacheTask.activity = Audio150215.this;
            cacheTask.execute();
        }

        /** Called when the connection to the service disconnects. */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService itself is kept; code that checks only it for null may still call a
            // disconnected service.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Creates the adapter on first use, with this activity as item-click and context-menu
     * listener, and afterwards only swaps the playlist in. Pending autoplay then runs when the
     * service is stopped, or paused on another list; unlike onServiceConnected, a service playing
     * another list is not interrupted. Example: with AutoPlayTrack=2 while another list plays,
     * nothing starts, but autoPlayTrack becomes -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio150215));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean serviceOnSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceOnSamePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;

        } else if (autoPlayPending) {
            boolean serviceOnSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceOnSamePlaylist)) {
                playTrack(0);
            }
        } else {
            // With no autoplay requested there is nothing to clear, so the method returns before
            // the flag reset.
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Hands the given playlist to the service, keeping the
     * currently playing track selected if it is in the list.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Without a service or a playlist there is nothing to hand over.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.verifyState();

            // When the service's list is not the current one and is not the same as the new list
            // either, the service is left alone, so unrelated playback keeps going. When it is the
            // same list, its selection is carried over to the new object.
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // The service's index is kept only when it still points at the item the service is
                // playing. Otherwise the item is searched in the new list, first as an item and
                // then by uri, and -1 leaves the new list's index as it was.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The service's playback state is copied, so rows drawn from the new list show what
            // the service is doing.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. onPrepareDialog runs on
     * every show and fills them. Closing the track-info dialog by OK or cancel clears
     * showingTrackInfo, so it is not saved as open. Cancelling the progress dialog cancels the
     * fetch and removes the dialog, so the next show starts fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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

    /**
     * For DIALOG_TRACK_INFO, each section (artist, album, year, stream metadata, description)
     * shows its heading, line and text only when its field is non-empty. For DIALOG_GETTING_INFO,
     * showing the dialog is what starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch (id) {

            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view;
                    View headingView;
                    View lineView;

                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String trackTitle;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        } else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }

                        view.setText(trackTitle);
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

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

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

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

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);


                            // The stored scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its text; scrolling earlier would have no
                            // content height to scroll within.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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

            case DIALOG_GETTING_INFO:
                final AudioItem item = gettingTrackInfoItem;

                // A null item means there is nothing to fetch, for example after recreation
                // without a saved fetch. The dialog is removed in a posted runnable, after this
                // prepare call has returned.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                    return;
                }

                // Live streams get network metadata unless their uri failed before. A null result
                // records the uri as bad, and showTrackInfo then runs with whatever came back.
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {

                        gettingTrackInfoItem = item;

                        StreamMetadataListener listener = new StreamMetadataListener() {
                            public void onResult(final ShoutcastInfo info) {
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {

                    gettingTrackInfoItem = item;

                    // Both file tasks report through this listener, which passes
                    // ShoutcastInfo.empty() on to showTrackInfo, so files show their title and
                    // description without the metadata block.
                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(FileInfo i) {
                                    setTrackInfo(ShoutcastInfo.empty());
                                }

                                public void setTrackInfo(final ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String assetFilePath = item.uri;
                            // The asset path puts the playlist folder in front of the uri: folder
                            // "music" with uri "a.mp3" opens "music/a.mp3". With no playlist the
                            // folder is "Audio150215", and an empty folder uses the uri alone.
                            String audioFolder = (playlist != null) ? playlist.folder : "Audio150215";

                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetFilePath = audioFolder + "/" + assetFilePath;
                            }

                            assetTask.execute(getAssets().openFd(assetFilePath));

                        } catch (final IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }

    }

    /**
     * Shows a toast for the outcome of SetRingtoneService: the set sound's label on success, or
     * the service's error text.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the player panel. Every broadcast is ignored unless the
     * service is on this screen's playlist, so playback started from another list never changes
     * this panel.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServiceOnCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; a null or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    // Preparing shows the new title and the pause button, and resets the progress
                    // and the blink before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        resetBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayControls(false);

                        resetBlinker();

                        // Don't wipe out a possible error message

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs a full refresh, which also restarts the progress ticks that
                    // stopped on pause.
                    case Playing:
                        updatePlayerState();
                        updatePlayControls(true);
                        resetBlinker();
                        break;

                    // Paused keeps the position shown and blinks the time label.
                    case Paused:
                        updatePlayControls(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing-row marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");

                // Null or empty text becomes the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Don't wipe out a possible error message
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                // An error replaces the title line; a later state or text broadcast can overwrite
                // it.
                String errorText = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }

        } // onReceive
    } // AudioServiceReceiver

    /**
     * Handles replies from Audio150215_PlaylistManager. LOADED and EXPANDED adopt the playlist the
     * manager publishes through getLoadedPlaylist. NOT_LOADED starts an expansion, and an
     * expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean oldContinue;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            if ("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced. It is false without a service, true
                // when the service has no playlist, and otherwise tells whether the service was on
                // the old list. Being true implies audioService is non-null, so the later
                // setPlaylist call is safe from null.
                oldContinue = audioService == null ? false
                        : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSameAs(playlist);

                // The stored modes are read before adoption and override whatever the loaded
                // playlist carried.
                repeatMode = getDefaultRepeatMode();
                shuffleMode = getDefaultShuffleMode();
                loadedPlaylist = Audio150215_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getDefaultShuffleMode());
                    updateRepeatIndicator(getDefaultRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // A service that was following the old list, or had none, is moved onto the
                    // new object, so playback continues on the list this screen shows.
                    if (oldContinue) {
                        // Activate the new playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerState();

                    // The blink is restored when the adopted list is the one the service has
                    // paused on.
                    if (audioService != null &&
                            isServiceOnCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Need to expand the playlist
                expandPlaylist();

            } else if ("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for a load, except that no save is started here, since the
                // manager was asked to save after expanding. The refresh indicator is always
                // hidden at the end, even when no playlist came back.
                oldContinue = audioService == null ? false
                        : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSameAs(playlist);

                repeatMode = getDefaultRepeatMode();
                shuffleMode = getDefaultShuffleMode();
                loadedPlaylist = Audio150215_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getDefaultShuffleMode());
                    updateRepeatIndicator(getDefaultRepeatMode());

                    if (oldContinue) {
                        // Activate the new playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A status name that matches no PlaylistStatus constant makes valueOf throw; only
                // ERROR_EXPANDING changes the screen.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Expands the refresh item's action view as a busy indicator. If the menu does not exist yet,
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the indicator if it exists and always drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays (files,
     * titles, descriptions, types). A playlist built by the expander, carrying the stored modes,
     * is handed over first through setLoadedPlaylist. The manager saves to the JSON file
     * afterwards and replies with PLAYLIST_EXPANDED or ERROR, and the refresh indicator runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio150215_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = "Audio150215/playlist_21";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = getDefaultRepeatMode();
        builder.className = getClass().getName();

        Playlist playlist = builder.build();
        Audio150215_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio150215_track_files);

        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio150215_track_titles);

        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio150215_track_descriptions);

        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio150215_track_types);

        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME",
                "Audio150215_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * PendingIntents that differ only in extras count as the same, so IdGenerator.next() gives
     * each one its own request code to keep earlier ones from being reused or overwritten.
     */
    private PendingIntent buildLoadIntent() {
        Intent intent = Audio150215_PlaylistManager.createLoadIntent(
                this, "Audio150215_playlist.json");

        return PendingIntent.getService(this, IdGenerator.next(), intent, 0);
    }

    /**
     * Builds the screen in this order: controls and list, saved state, intent extras, then the
     * playlist. The playlist is either requested from the manager (loaded later by broadcast) or
     * built at once from resources, and theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio150215_activity_title);

        // The controls are inflated from a stub. With setInflatedId(View.NO_ID) the inflated
        // layout keeps its own id, which onToolbarSwatchReady looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //-----------------------------------------------------
        // Set up callbacks for our custom GUI elements
        //-----------------------------------------------------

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1 and is filled once from the theme.
        if (stationId == -1) {
            stationId = AppInfo.getThemeId(this);
        }

        //--------------------------------
        // Restore saved state
        //--------------------------------

        boolean configChange = false;
        // Restores what onSaveInstanceState wrote; the keys, including "LastBad7Html", must match
        // there exactly.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item means a track-info fetch was running when the state was saved; it
            // also shortens the playlist load age below.
            configChange = gettingTrackInfoItem != null;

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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //--------------------------------
        // Check for Intent extras
        //--------------------------------

        Intent startIntent = getIntent();
        // AutoPlayTrack is kept for onServiceConnected or refreshAdapter, whichever can play it
        // first.
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The manager is asked only when it is not already loading or expanding, otherwise its
        // reply is awaited.
        if (!Audio150215_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio150215_track_types,
                    R.array.Audio150215_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load uses a maximum age of 86,400,000 ms (24 hours), or 0 when the
                // track-info dialog was open or a fetch was running before recreation.
                long loadDelay = !showingTrackInfo && !configChange ? 86400000L : 0L;
                loadPlaylist(loadDelay);
            } else {
                // A non-expandable playlist is built at once from the resource arrays with the
                // stored modes and shown without a service round trip.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);

                builder.key = "Audio150215/playlist_21";

                builder = builder.withResources(this, R.array.Audio150215_track_files,
                        R.array.Audio150215_track_titles,
                        R.array.Audio150215_track_descriptions,
                        R.array.Audio150215_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getDefaultShuffleMode();
                builder.repeatMode = getDefaultRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }

        } else {
            // On a first start the flags are computed here. After recreation they come from the
            // saved state, and the playlist arrives later by broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio150215_track_types, R.array.Audio150215_track_files);
            }

            if (Audio150215_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the theme colours are used until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAge milliseconds. It
     * replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.action.LOAD",
                null, this, Audio150215_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME",
                "Audio150215_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The manager saves whatever setLoadedPlaylist holds, so the current playlist is placed there
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.action.SAVE",
                null, this, Audio150215_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME",
                "Audio150215_playlist.json");
        Audio150215_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio150215_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event", the lower-cased activity type plus the suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A colour of -1 leaves the controls' background alone. contentColor goes to applyThemeColors
     * as is, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services and registers the three local receivers, each only once. The flags and
     * fields are set before binding, so a repeated onStart does nothing twice. updatePlayerState
     * at the end shows the "no track" state until onServiceConnected fills the panel.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0 goes with the start intent here, and with the play intents in onClick
            // and the context menu.
            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerState();
    }

    /**
     * The scroll position is saved on every pause, so a restart or a refresh returns to the same
     * rows.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding. Unbinding also covers a bind that was requested but never
     * connected. Broadcasts sent while stopped are missed, which is why onStart calls
     * updatePlayerState again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio150215_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // These views are looked up again on the next start.
        titleView = null;
        seekBar = null;

        // The blink restarts from onServiceConnected when the screen starts again while paused.
        resetBlinker();

        hideRefreshAction();
    }

    /**
     * On return to the screen an expandable playlist is refreshed from the manager's status:
     * EXPANDED starts another expansion, and SAVED reloads the file with a maximum age of
     * 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio150215_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        // The fetch item is saved only while a fetch is running; onCreate reads its presence as a
        // config change.
        if (gettingTrackInfoItem != null) {
            saveInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        saveInstanceState.putString("LastBad7Html", lastBadHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while the dialog shows, since trackInfoView
        // may belong to a dialog that has closed.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        saveInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running track-info fetch and drops the references to the fetch item and the
     * service before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at the local current index, or 0 without a
     * playlist. Prev and next go through the service only when it is on this playlist; otherwise
     * they just move the local selection and redraw the rows. Shuffle toggles between its two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            if (isServiceOnCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isServiceOnCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            switch (getDefaultRepeatMode()) {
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local index first, so the playlist handed to the service already points at the
     * chosen track. An index for which the adapter returns no item stops the call before the
     * service is touched. When the service is not bound, the play intent is also used to bind it;
     * otherwise the panel refreshes right away.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);

            startService(intent);

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerState();
            }

        }
    }

    /**
     * Item ids carry the row position and group ids carry the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected decodes the pair. The ringtone entry
     * needs a telephony-capable device, and track info needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {

            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasMobileNetwork()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 carries no row position, so super handles it.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Groups 1 to 3 check the write-settings grant first and the storage permission
            // second; the group number doubles as the request code.
            case 1:
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;

            case 4: {
                if (!shareAllowed) {
                    break;
                }

                // Shares the item's text, or "listening to" plus the app name when that text is
                // empty; a missing item or playlist shows a toast and shares nothing.
                String nowPlaying;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        nowPlaying = buildNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, stationId));
                        }
                    } else {
                        nowPlaying = null;
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    nowPlaying = null;
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (nowPlaying != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(shareIntent);
                }
                break;
            }

            // Setting gettingTrackInfoItem before showDialog is required: onPrepareDialog starts
            // the fetch from it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            // Downloads the item and then plays it. The play request to AudioService travels as a
            // PendingIntent, with the track index, playlist id, manager prefs name, title and a
            // load intent, so the service can rebuild the playlist once the download ends. Live or
            // non-downloadable items are skipped.
            case 11: {
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) {
                    // Not downloadable or is streaming
                    break;
                }

                int callbackId = IdGenerator.next();
                Playlist podcastList = playlist;

                String title = audioItem.title;

                Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY",
                        null, this, AudioService.class);

                intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);

                if (podcastList != null) {
                    intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", podcastList.id);
                }

                intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio150215_PlaylistManager.getPrefsName());

                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
                }

                // Lets the service load the saved playlist
                intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
                        buildLoadIntent());

                PendingIntent callbackIntent = PendingIntent.getService(
                        this,
                        callbackId,
                        intent,
                        0);

                if (callbackIntent == null) {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG)
                            .show();
                    break;
                }

                // A bound cache service gets the callback directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY and the callback starts the service.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri,
                            false, true, callbackIntent);
                } else {
                    Intent download = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);

                    // Start playback through the callback once the download finishes
                    download.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);


                    download.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT",
                            callbackIntent);

                    startService(download);
                }

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Downloads without playing. A bound service skips items already present through
            // downloadIfAbsent; otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
            case 12: {
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) {
                    break;
                }

                Intent download;
                if (audioCacheService == null) {
                    download = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
                    download.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);

                } else {
                    audioCacheService.downloadIfAbsent(audioItem.uri);
                    break;
                }

                startService(download);
                break;
            }

            // Cancelling needs the bound cache service; without one nothing happens.
            case 13: {
                if (playlist == null ||
                        audioCacheService == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }

            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Groups 16 and 17 pause or stop the service only when this row is its current track
            // on this playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restarts the row: the current track seeks to 0, and any row's cached size is reset
            // to 0 when the cache service is bound. Rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        updated = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly through the bound service or with a DELETE intent.
            case 19: {
                if (playlist == null) {
                    break;
                }

                AudioItem podcast = playlist.getItem(position);
                if (podcast == null) {
                    break;
                }

                if (audioCacheService == null) {
                    final Intent deleteIntent =
                            new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                    deleteIntent.
                            putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", podcast.uri);

                    startService(deleteIntent);
                    break;

                } else {
                    audioCacheService.deleteItem(podcast.uri);
                    break;
                }
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Each recognised group reports the event as handled, even when a guard ended it early.
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        getDefaultShuffleMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getDefaultRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * The share item is forced into the action bar with an icon. The refresh item stays only when
     * needRefreshAction is set, and a refresh indicator requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat entries act only when a playlist exists. The shuffle entries leave consumed false, so
     * super also receives them. Refresh saves the scroll position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                consumed = true;
                break;

            case R.id.refresh:

                saveScrollPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;

            // The service's now-playing text is preferred, with the uri appended for a remote
            // item. Without a service track, the local current item is used. The fallback, as for
            // the context menu, is "listening to" plus the app name.
            case R.id.share:
                String nowPlaying;
                if (audioService != null && audioService.hasTrack()) {

                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() == 0 ||
                            nowPlaying.equals(getString(R.string.no_track))) {

                        nowPlaying = "";

                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem podcast = audioService.getCurrentItem();

                    if (podcast != null && podcast.isRemote()) {

                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += podcast.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());

                } else {
                    nowPlaying = "";
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                consumed = true;
                break;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Brings the cache records in line with the playlist and the service on a background thread,
     * and reports through a Boolean whether anything changed. onPostExecute redraws the rows only
     * for a true result that was not cancelled. The raw AsyncTask type is why the result is passed
     * and cast as an Object.
     */
    final class AudioCacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the task reads the playlist, the services and the cache helpers
         * through this reference.
         */
        Audio150215 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;

            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false.
            if (playlist == null || activity.audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }

                return changed;
            }

            // Caching must be enabled for a pinned file to count, and auto-download must be on to
            // start queued downloads.
            final boolean pinOnWifi = CacheSettings.isCacheEnabled();
            final boolean shouldDownload = CacheSettings.isAutoDownload();

            if (audioService != null) {
                boolean onCurrentPlaylist = playlist.isSameAs(
                        audioService.getPlaylist());

                // When the service is on another list, AudioItem.empty() stands in for the current
                // track, so no row is treated as current.
                AudioItem currentTrack = onCurrentPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();

                // The loop checks isCancelled on every item, so a cancel from onStop ends it
                // early.
                for (int i = 0, count = playlist.size();
                     i < count && !isCancelled(); ++i) {

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String trackUri = item.uri;

                    boolean trackIsCurrent = item.isSameAs(currentTrack);

                    if (activity.audioCacheService.hasItem(trackUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                        // A pin is kept only while caching is enabled and the file exists. A
                        // downloaded, unpinned item gets pinned when its file is present, and
                        // otherwise falls back to NONE. Example: DOWNLOADED with its file deleted
                        // becomes NONE, and changed becomes true.
                        if (cacheItem.pinned) {
                            boolean filePinned = pinOnWifi &&
                                    activity.isCachedFilePresent(cacheItem.fileName);

                            if (!filePinned) {
                                activity.audioCacheService.setItemPinned(trackUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean filePinned = pinOnWifi &&
                                    activity.isCachedFilePresent(cacheItem.fileName);

                            if (filePinned) {
                                activity.audioCacheService.setItemPinned(trackUri, true);
                            } else {
                                activity.audioCacheService.setItemState(trackUri,
                                        CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A queued item is downloaded only when auto-download is on, it is
                        // downloadable, and it is not a live stream.
                        if (shouldDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                activity.audioCacheService.downloadIfAbsent(item.uri);
                            }

                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!onCurrentPlaylist || !trackIsCurrent)) {
                            // The track is marked as playing but is no longer the current one
                            activity.audioCacheService.setItemState(trackUri,
                                    CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current track's record follows the service: STREAMING or PLAYING while
                    // it plays, PAUSED while paused, and unchanged in any other state.
                    if (onCurrentPlaylist && trackIsCurrent) {
                        if (audioService.isPlaying()) {
                            activity.audioCacheService.setItemState(trackUri,
                                    audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;

                        } else if (audioService.isPaused()) {
                            activity.audioCacheService.setItemState(trackUri,
                                    CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }

            } else {

                // Without a service only the pinned and downloaded
                // states are brought up to date.

                for (int i = 0, count = playlist.size();
                     i < count && !isCancelled(); ++i) {

                    // Same pin and download checks as above; playback states are left alone, since
                    // there is no service to compare with.
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String trackUri = item.uri;
                    if (activity.audioCacheService.hasItem(trackUri)) {

                        CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                        if (cacheItem.pinned) {

                            boolean filePinned = pinOnWifi &&
                                    activity.isCachedFilePresent(cacheItem.fileName);

                            if (!filePinned) {
                                activity.audioCacheService.setItemPinned(trackUri, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            boolean filePinned = pinOnWifi &&
                                    activity.isCachedFilePresent(cacheItem.fileName);

                            if (filePinned) {
                                activity.audioCacheService.setItemPinned(trackUri, true);
                            } else {
                                activity.audioCacheService.setItemState(trackUri,
                                        CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * A cancelled task or an unchanged cache leaves the rows as they are.
         */
        @Override
        protected void onPostExecute(final Object result) {
            boolean changed = (Boolean) result;

            if (isCancelled() || !changed) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
