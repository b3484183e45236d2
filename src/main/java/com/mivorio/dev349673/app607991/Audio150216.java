/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloads and cached files for the same tracks. onCreate either
 * builds the playlist directly from resource arrays or asks the Audio150216_PlaylistManager
 * service to load or expand a saved JSON playlist, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it, so cached view fields such as seekBar and trackTitleView are looked up
 * again lazily. Service broadcasts about state, position and now-playing text only change the
 * controls while this activity's playlist is the one the service holds. Context menu entries set a
 * track as a ringtone through a chain of write-settings and storage permission prompts, share
 * text, open track-info dialogs filled by background tasks, and start, cancel or delete cache
 * downloads.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Audio player activity showing a playlist with playback controls.
 */
public class Audio150216 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume a pending ringtone operation.
     */
    private static final int CAN_CHANGE_SETTINGS_REQUEST = 50;
    /**
     * The values 1 to 3 play three roles at once: context-menu group ids for the ringtone,
     * notification and alarm entries, runtime permission request codes, and the operationType that
     * handleStoragePermission maps to a RingtoneManager type. Changing one of them changes all
     * three uses.
     */
    private static final int EXTERNAL_STORAGE_MANAGE_REQUEST_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_MANAGE_REQUEST_NOTIFICATION = 2;
    private static final int EXTERNAL_STORAGE_MANAGE_REQUEST_ALARM = 3;
    /**
     * Dialog ids for showDialog and onCreateDialog. They are a separate namespace from the menu
     * group ids, so sharing the value 2 with the notification constant causes no clash.
     */
    private static final int AUDIO_INFO_DIALOG = 2;
    private static final int GETTING_AUDIO_INFO_DIALOG = 3;
    /**
     * Context-menu group id for the track info entry; onContextItemSelected routes group 6 to
     * GETTING_AUDIO_INFO_DIALOG.
     */
    private static final int TRACK_INFO_MENU_ITEM_STARTING_VALUE = 6;

    private static boolean initialized = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it about the parent named
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate. onStart registers all three receivers on it and onStop unregisters
     * them, so they only hear broadcasts sent through LocalBroadcastManager in this process, and
     * only while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Track-info dialog state. onPrepareDialog reads these fields each time AUDIO_INFO_DIALOG is
     * shown, and onSaveInstanceState writes them out so the dialog's content and scroll offset
     * survive the activity being recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while GETTING_AUDIO_INFO_DIALOG is up; non-null
     * means a fetch is in progress. It is saved as a parcelable so onCreate can tell that a fetch
     * was interrupted.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata request returned null; isNewHtml compares against
     * it so that stream is not queried again. Declared volatile so a write from another thread is
     * seen by later reads.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    /**
     * 0xffffffff is -1 as a Java int, so the defaultColor == -1 test in onCreate is true and
     * replaces this with AppInfo.getThemeId(this); the result is then passed to AppInfo.getAppName
     * when building fallback share text.
     */
    int defaultColor = 0xffffffff;
    private String statusText;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    /**
     * progressStartPending is set when showRefreshAction runs before the options menu exists, so
     * onCreateOptionsMenu expands the refresh item later. refreshNeeded decides whether the
     * refresh item stays in the menu at all; both are kept across recreation.
     */
    private boolean progressStartPending;
    private boolean refreshNeeded;
    /**
     * True when the track resource arrays describe a playlist that must be expanded through
     * Audio150216_PlaylistManager; it selects the load, save and restart paths in onCreate, onStop
     * and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0; onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    /**
     * The playlist shown in the list. It can be replaced by the manager's loaded instance or by
     * the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * pendingTrackIndex and pendingRingtoneType hold the track position and operation across the
     * asynchronous permission prompts so a later callback can finish the ringtone assignment; -1
     * means none is pending, and every exit path of the prompts resets both to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the scroll position.
     */
    protected LinearLayoutManager layoutManager; // for saving & restoring position
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheApi cacheHandle;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat toggles replace the message on
     * screen instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * The OR yields 0xdfffffff, white with alpha 0xdf. applyToolbarColors replaces it from the
     * toolbar theme or swatch, and indicatorColor starts equal to it before being set to the
     * theme's secondary color.
     */
    private int accentColor = 0x00ffffff | 0xdf000000;
    private int indicatorColor = accentColor;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested is true from bindService
     * until onStop. onStart checks both so it never binds twice, and onStop unbinds even if the
     * connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;

    /**
     * Assumed present after onCreate; several methods call recyclerView.getAdapter() without a
     * null check.
     */
    protected RecyclerView recyclerView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Switches for the context-menu entries and the toolbar share action; each one gates both
     * adding the entry and acting on it when selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each timeBlinker tick to flash the current-time text while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed; background result callbacks post dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of the launching intent, -1 meaning none. It is
     * consumed once, by onServiceConnected or refreshPlaylistView, whichever first has both a
     * playlist and a service, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the argument for R.string.listening_to. With title "Song", album "LP", artist "Band"
     * and year "1999" it gives "Song (LP, Band, 1999)". With no album it gives "Song (Band,
     * 1999)", with only a year "Song (1999)", and with none of them just "Song". Remote items get
     * their uri appended after a space. Without a title the uri alone is used, and a null item
     * yields an empty argument. An empty argument gives an empty string instead of listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    // The album goes first, then ", artist" and ", year"; the other branches start
                    // with whichever field is present so no leading comma appears. With only
                    // artist "Band" the text is "Song (Band)".
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            result += artist;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // For remote items the uri is appended after a space, e.g. "Song (Band) " followed
                // by the stream uri, so the shared text points at the source.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Items without a title fall back to their uri; an item with neither leaves the
                // result empty.
                String fromPath = item.uri;
                if (fromPath != null && fromPath.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The built text is the format argument of R.string.listening_to. An empty result returns
        // "" so callers can supply their own fallback, which the share paths do with the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Stores the operation and position first, because the permission result or the rationale
     * dialog's callback needs them after this method returns.
     */
    private void handleStoragePermission(final int operationType, int index) {
        pendingRingtoneType = operationType;
        pendingTrackIndex = index;
        // See if we now have permission to write
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user has declined before, so an explanation dialog is shown and the
            // request only follows a positive answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is pendingRingtoneType, which equals
                                // operationType here, so onRequestPermissionsResult maps it back
                                // to the same sound type.
                                ActivityCompat.requestPermissions(Audio150216.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            // Negative, or any other button, abandons the operation and clears the
                            // pending values.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown at once, with operationType as
                // request code, and pendingTrackIndex supplies the track when the result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        operationType);
            }
        } else {
            // Permission is already granted, so the operation runs now; an operationType outside 1
            // to 3 does nothing and the pending values are still cleared.
            switch (operationType) {
                case EXTERNAL_STORAGE_MANAGE_REQUEST_RINGTONE : {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case EXTERNAL_STORAGE_MANAGE_REQUEST_NOTIFICATION : {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case EXTERNAL_STORAGE_MANAGE_REQUEST_ALARM : {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAge is in
     * milliseconds, and 86400000 used by callers is 24 hours. The result arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.action.LOAD",
                null, this, Audio150216_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME",
                "Audio150216_playlist.json");
        loadIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Writes the first fully visible row under "listIndex" in this activity's private preferences,
     * read back by restoreListPosition, plus the playlist's playback state name and current index.
     * Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1 when no row is fully visible, for example on an empty list; 0 is
            // saved instead so restoring scrolls to the top.
            if (position == RecyclerView.NO_POSITION) {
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
                    editor.commit();
                }
            }
        }
    }

    // Shows the track info dialog for the given item, with optional Shoutcast details
    void showTrackInfo(final AudioItem from, final ShoutcastInfo shoutcast) {
        // The fetch is over, so the task and pending item are dropped before posting;
        // onSaveInstanceState then no longer saves GettingTrackInfo.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            // All dialog work is posted to the handler so it runs on the handler's thread whatever
            // thread delivered the metadata.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_AUDIO_INFO_DIALOG);
                    String shoutcastStr = "";
                    String title;
                    // ShoutcastInfo.empty() is compared by identity; that value and null both mean
                    // no stream data, leaving the item's own title and no stream section.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String crLf = System.getProperty("line.separator");
                        // A non-empty song title from the stream is placed after a blank line
                        // under the item title.
                        if (shoutcast.getSongTitle().length() > 0) {
                            title = from.title
                                    + crLf + crLf + shoutcast.getSongTitle();
                        } else {
                            title = from.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastStr = getString(
                                shoutcast.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + crLf
                                + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(shoutcast.currentListeners),
                                        Integer.valueOf(shoutcast.uniqueListeners)) + crLf
                                + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(shoutcast.peakListeners)) + crLf
                                + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(shoutcast.maxListeners)) + crLf
                                + getString(R.string.metadata_bitrate,
                                        Integer.valueOf(shoutcast.bitrate));
                    } else {
                        title = from.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastStr;
                    // Stream metadata carries no artist, album or year, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = from.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields set just above,
                    // so they must be assigned first.
                    showDialog(AUDIO_INFO_DIALOG);
                    isNewHtml(from.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's item path exists on disk.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelId);
    }

    /**
     * Reports SetRingtoneService results as long toasts: success names the sound type, with
     * TYPE_RINGTONE assumed if the extra is absent; an error shows the message sent by the
     * service.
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

    /**
     * Reconciles the cache service's entries with this playlist in the background. Pinned entries
     * are unpinned when the cache is disabled or the file is gone, downloaded entries are pinned
     * or reset to NONE, queued entries start downloading when auto download is on, and playing
     * states are corrected against the audio service. The Boolean result tells onPostExecute
     * whether rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the activity's fields through it.
         */
        Audio150216 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            // Without both a playlist and a bound cache service no entry is touched and the result
            // is false.
            if (playlist != null && owner.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    // Only when the service holds this playlist is its current item used;
                    // otherwise the current track is AudioItem.empty(), which the isCurrent tests
                    // compare against.
                    boolean currentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = currentPlaylistPlaying
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(path);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file is still on disk.
                                if (cacheItem.pinned) {
                                    boolean valid = cacheEnabled
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!valid) {
                                        owner.audioCacheService.setItemPinned(path, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = cacheEnabled
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (valid) {
                                        owner.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        owner.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a queued entry starts downloading only
                                // when the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylistPlaying || !isCurrent)) {
                                    owner.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped track keeps whatever state it
                            // had.
                            if (currentPlaylistPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(
                                                path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(
                                                path, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(
                                            path, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin checks run, since play states
                    // cannot be known.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    boolean valid = cacheEnabled
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!valid) {
                                        owner.audioCacheService.setItemPinned(path, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = cacheEnabled
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (valid) {
                                        owner.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        owner.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list still exists.
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every action is ignored unless this
     * activity's playlist is the one the service holds, so playback of another playlist never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not a PlaybackState name,
                // so the sender must always include it.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the pause button, resets the seek bar and time to zero and
                    // stops any pause blink.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi sets the new duration and position and restarts the
                        // one-second progress poll.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused keeps the play button visible and starts flashing the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    default:
                }
                // Rows are redrawn after each state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra drives both the bar and the text; 0 is used when the extra is
                // absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String messageText = intent.getStringExtra(
                        "com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped a non-empty text is blanked unless
                // no_track is already shown.
                if (messageText == null || messageText.length() == 0) {
                    messageText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Clear the title while stopped unless it already shows "no track"
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        messageText = "";
                    }
                }
                setTrackTitle(messageText);
            } else if (!"com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra(
                        "com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    /**
     * Handles results from Audio150216_PlaylistManager. LOADED and EXPANDED both replace the
     * playlist with the manager's current one, reapply the repeat and shuffle modes, hand it to
     * the service and refresh the list; LOADED also saves it and refreshes the controls.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING collapses the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reloadedPlaylistWasCurrent = false;
            if ("com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced: true when the service holds no
                // playlist or holds this one, in which case the service is later given the new
                // instance.
                if (audioService != null) {
                    Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
                    if (currentlyPlayingPlaylist == null
                            || currentlyPlayingPlaylist.isSameAs(playlist)) {
                        reloadedPlaylistWasCurrent = true;
                    }
                }

                // The modes come from saved preferences, falling back to the old playlist, and are
                // copied onto the loaded one so a reload keeps the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio150216_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and playback state onto the new instance
                    // before the list is drawn from it.
                    setCurrentPlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager.
                    savePlaylist();
                    if (reloadedPlaylistWasCurrent) {
                        // Only reached when audioService was non-null above, since the flag is set
                        // only inside that check.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // Restarts the time blink when the service is paused on this playlist, since a
                    // fresh load leaves the time text steady.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resource
                // arrays; the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null) {
                    Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
                    if (currentlyPlayingPlaylist == null
                            || currentlyPlayingPlaylist.isSameAs(playlist)) {
                        reloadedPlaylistWasCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio150216_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFromService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reloadedPlaylistWasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion is over, so the refresh spinner collapses whether or not a playlist
                // came back.
                hideRefreshAction();
            } else if (!"com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusTxt = intent.getStringExtra(
                        "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (statusTxt != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTxt);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                    }
                }
            }
        }

    }

    /**
     * statusText keeps the last title shown; other methods compare it with the no_track string.
     * The view is looked up lazily because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist's current index, takes the item from the adapter, hands this playlist to
     * the service and starts its play action with the index. Without a connected service only the
     * index changes and nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so setTrackTitle finds the title view again.
            trackTitleView = null;
            // When not yet bound the same intent is bound so onServiceConnected refreshes the
            // controls; when bound they are refreshed directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection,
                        BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Looks the view up on first use; does nothing if the layout has no such view.
     */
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
     * Each tick flips the current-time text between visible and invisible. stopTimeBlink stops it
     * and restores visibility; nothing blinks until currentTimeView has been looked up.
     */
    private BlinkTimer timeBlinker =
            new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service's position into the bar and time text and reschedules itself after 1000 ms
     * only while playing, so the poll ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // A position of -1 means the service has none; the time text then shows "0:00".
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service; the later
            // null checks cover a null from get().
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // A service with no playlist, or an empty one, receives this one without auto start.
            // When it already holds the same playlist, this activity adopts the service's instance
            // so both share one current index and state, and the adapter is rebound to it.
            if (playlist != null && audioService != null) {
                Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
                if (currentlyPlayingPlaylist == null
                        || currentlyPlayingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(currentlyPlayingPlaylist)) {
                    playlist = currentlyPlayingPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentlyPlayingPlaylist);
                    }
                }
                // The launch intent's track plays only when the service is stopped or holds
                // another playlist; it is cleared either way so it runs once.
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
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The field must be set before the sync task starts, because the task reads
            // owner.audioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Names the cache files for the service, then runs one reconciliation pass over the
            // playlist.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio150216_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio150216.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * True only when the service holds a playlist that isSameAs this one; most UI updates are
     * gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The first call creates the adapter with this activity as click and context-menu listener and
     * the row layout; later calls hand it the current playlist. The saved scroll position is then
     * restored.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this,
                            this, playlist,
                            R.layout.audio_list_row_audio150216);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A pending launch track plays when the service is stopped, or paused on another
            // playlist; a service playing something else is not interrupted.
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean currentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /** Initialize the playlist when the activity is created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio150216_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(NO_ID) lets the inflated
        // root keep its own id, which onToolbarSwatchReady later looks up as a LinearLayout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat buttons all route to onClick, which
        // tells them apart by view id.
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

        // The list has fixed size and a vertical LinearLayoutManager, which saveListPosition and
        // restoreListPosition use.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True on a fresh instance, since 0xffffffff equals -1.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getThemeId(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info dialog state. A pending info item also counts as restoring track
        // info, which makes the playlist load below pass a maximum age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The launch intent may name a track to play once the service connects.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not busy, an expandable playlist is loaded asynchronously; otherwise
        // the playlist is built here and shown at once.
        if (!Audio150216_PlaylistManager.isLoading(this)) {

            // Make sure the playlist is up to date
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio150216_track_types, R.array.Audio150216_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed instead while a track-info dialog is being
                // restored.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays, with the saved shuffle and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio150216/playlist_22";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio150216_track_files,
                        R.array.Audio150216_track_titles,
                        R.array.Audio150216_track_descriptions,
                        R.array.Audio150216_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is still working, for example after a rotation; its result will reach
            // PlaylistManagerReceiver. On a fresh start the flags are computed here, and the
            // spinner shows while expansion runs.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio150216_track_types,
                                R.array.Audio150216_track_files);
            }
            if (Audio150216_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the accent color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * From API 23 the app needs the user's write-settings grant to change system sounds; earlier
     * versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * True when there is no TelephonyManager or the phone type is not NONE, so a missing manager
     * counts as telephony. A device without telephony gets no ringtone entry and cannot set a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the operation types; the track comes from pendingTrackIndex
        // stored before the prompt. The pending values are cleared afterwards on every path,
        // including codes passed to the superclass.
        switch (requestCode) {
            case EXTERNAL_STORAGE_MANAGE_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case EXTERNAL_STORAGE_MANAGE_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case EXTERNAL_STORAGE_MANAGE_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public final void onItemClick(final int rowIndex) {
        // A negative row, such as NO_POSITION, is ignored.
        if (rowIndex < 0) {
            return;
        }
        playTrack(rowIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio150216_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities' class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Each entry uses its group id as the action and its item id as the track position, which
     * onContextItemSelected reads back. An invalid position gives an empty menu; a null item still
     * gets the sound and share entries under a generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_ITEM_STARTING_VALUE, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(EXTERNAL_STORAGE_MANAGE_REQUEST_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(EXTERNAL_STORAGE_MANAGE_REQUEST_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(EXTERNAL_STORAGE_MANAGE_REQUEST_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int id = menuItem.getItemId();
        // An id of -1 carries no track position, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int itemType = menuItem.getGroupId();
        AudioItem item;
        switch (itemType) {
            // Sound entries first need the write-settings grant, then the storage permission; each
            // step resumes the next through the pending values.
            case EXTERNAL_STORAGE_MANAGE_REQUEST_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(EXTERNAL_STORAGE_MANAGE_REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_MANAGE_REQUEST_RINGTONE, id);
                    }
                }
                break;
            }
            case EXTERNAL_STORAGE_MANAGE_REQUEST_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(EXTERNAL_STORAGE_MANAGE_REQUEST_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_MANAGE_REQUEST_NOTIFICATION, id);
                    }
                }
                break;
            }
            case EXTERNAL_STORAGE_MANAGE_REQUEST_ALARM : {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(EXTERNAL_STORAGE_MANAGE_REQUEST_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_MANAGE_REQUEST_ALARM, id);
                    }
                }
                break;
            }
            // Shares the listening text for the chosen track, or the app name when that text is
            // empty; a missing playlist or item shows an error toast instead.
            case 4: { // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            String textValue = buildListeningText(item);
                            if (textValue.length() == 0) {
                                textValue = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textValue);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Only stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case TRACK_INFO_MENU_ITEM_STARTING_VALUE : {
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(GETTING_AUDIO_INFO_DIALOG);
                    }
                }
                break;
            }
            // Downloads the track to the cache and plays it afterwards through a PendingIntent for
            // the service's play action. Each PendingIntent gets its own request code from
            // IdGenerator so one does not replace another. The play intent carries the index,
            // player type 0, playlist id, manager action prefix, title when present and a
            // PendingIntent that reloads the playlist.
            case 11: { // download to the cache, then play
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent =
                                new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null,
                                        this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio150216_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
                        }

                        Intent reloadIntent = Audio150216_PlaylistManager.newLoadIntent(this,
                                "Audio150216_playlist.json");
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the uri, the
                            // autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri,
                                        false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without playing, skipping items that are not downloadable or are live
            // streams.
            case 12: { // download to the cache
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadIfAbsent(item.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: { // cancel a download
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: { // play
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when this row is the service's current track in this
            // playlist.
            case 16: { // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the service's current track, seeks to 0 and resets the cached size; for any
            // other track only the cached size is reset. Rows are redrawn when either happened.
            case 18: { // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean changedProgress = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String url = playlist.getUri(id);
                            audioCacheService.setItemSize(url, 0);
                        }
                        changedProgress = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getUri(id);
                        audioCacheService.setItemSize(url, 0);
                        changedProgress = true;
                    }
                    if (changedProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly through the bound service or by starting it with a
            // DELETE intent.
            case 19: { // delete from the cache
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every group listed above counts as handled, even when its action was skipped.
        return true;
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent starts,
     * so the service writes this instance.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.action.SAVE",
                null, this, Audio150216_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME",
                "Audio150216_playlist.json");
        Audio150216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Also clears progressStartPending so a later menu build does not expand the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Restores visibility so the time is not left hidden mid-blink; does nothing until the view
     * has been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing is forced to false unless this playlist is the service's, so the play button
        // shows while another playlist plays. Exactly one of the two buttons is visible.
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hands newPlaylist to the service. When the service holds a playlist that does not match the
     * playlist field but isSameAs newPlaylist, its current track is carried over; when it holds an
     * unrelated playlist, the method returns and the service is left alone.
     */
    private void setCurrentPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.verifyState();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the current item is found in newPlaylist by identity, then
                    // by uri. Index 3 pointing at a different item while the current "b.mp3" sits
                    // at 5 yields 5.
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            currentIndex = newPlaylist.indexOf(track);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state, so restored rows show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * If the menu is not built yet, only the flag is set and onCreateOptionsMenu expands the
     * refresh item later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity
     * preferences used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets and, for SHUFFLE, shuffles this playlist. The service's playlist also gets the mode and
     * is shuffled only when it does not have the same tracks as this one or there is no local
     * playlist. The mode is saved under "PLAYLIST_MODE", and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleIt = false;
                if (playlist != null) {
                    if (!currentPlaylist.hasSameTracks(playlist)) {
                        shuffleIt = true;
                    }
                } else {
                    shuffleIt = true;
                }
                if (shuffleIt) {
                    currentPlaylist.shuffle();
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            // SHUFFLE tints the button with the accent color; any other mode resets the icon and
            // tints it with the dimmer indicator color.
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffleBtn
                            .setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    Resources res = getResources();
                    Drawable icon =
                            res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleBtn.setImageDrawable(icon);
                    shuffleBtn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Resources res = getResources();
                    Drawable icon =
                            res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleBtn.setImageDrawable(icon);
                    shuffleBtn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sets the mode on the service and this playlist, updates the indicator and saves it under
     * "REPEAT_MODE"; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the
            // accent color; OFF and any other mode show the repeat icon in the indicator color.
            switch (repeatMode) {
                case ONE_TRACK: {
                    Resources res = getResources();
                    Drawable icon =
                            res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatBtn.setImageDrawable(icon);
                    repeatBtn
                            .setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Resources res = getResources();
                    Drawable icon =
                            res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatBtn.setImageDrawable(icon);
                    repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatBtn
                            .setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    Resources res = getResources();
                    Drawable icon =
                            res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatBtn.setImageDrawable(icon);
                    repeatBtn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Resources res = getResources();
                    Drawable icon =
                            res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatBtn.setImageDrawable(icon);
                    repeatBtn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position gives an
     * item, the item is not a live stream and, for ringtones, the device has telephony. Each
     * failure shows a toast and stops; otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            String desc = getRingtoneTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, desc),
                    Toast.LENGTH_LONG).show();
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
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Start a service to do this work off the UI thread
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * -1 takes the accent from the primary color of the resolved toolbar theme, keeping the
     * current accent when no theme resolves; any other value is used as is. The indicator color is
     * the theme's secondary color, else the accent.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = textColor;
            }
        } else {
            accentColor = color;
        }

        indicatorColor = accentColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // Playback buttons and time texts use the accent color; shuffle and repeat use the
        // indicator color so an inactive mode looks dimmer.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * The saved preference wins. loadSavedRepeatMode returns null only when getPrefs returns null,
     * since a missing key defaults to OFF; then this playlist, the service, and finally OFF are
     * tried.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default both for a missing key and for
     * the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            // Enum.valueOf throws if the stored text is not a RepeatMode name; setRepeatMode
            // writes only name() values.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0 unless a bind is bound or pending; the
        // cache service follows the same rule.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent =
                    new Intent("com.mivorio.dev349673.app607991.audio.action.START",
                            null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and clears it, so repeated starts never register twice.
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
                    "com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls in line with the service; before the connection completes this shows
        // the idle state.
        updatePlaybackUi();
    }

    /**
     * The seek bar is looked up on every call. When the service holds this playlist, the bar is
     * enabled and gets duration, position, total time, a fresh poll and a seek listener; otherwise
     * every control is reset to the idle, no_track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is shown only when no title is shown yet or
                    // the title is the no_track text.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String value;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        value = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        value = "0:00";
                    }
                    setCurrentTimeText(value);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the service's; the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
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
     * Empty or null messages are ignored.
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
        // a SAVED status reloads with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio150216_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the ones read in onCreate. The scroll offset is read live from the
     * dialog's scroll view while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Indeterminate progress while track info is fetched. Cancelling it cancels the
            // running task and removes the dialog so the next show builds a fresh one.
            case GETTING_AUDIO_INFO_DIALOG : {
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                dialog = gettingInfoDialog;
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_AUDIO_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            case AUDIO_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState. OK and cancel both clear showingTrackInfo so a recreated
                // activity does not reopen it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case AUDIO_INFO_DIALOG: {
                // Each section shows its heading, divider and text only when its field is
                // non-empty; an empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }
                    TextView artistTextView;
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    TextView albumTextView;
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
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

                    TextView yearTextView;
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    TextView shoutcastTextView;
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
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

                    TextView descriptionTextView;
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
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

                            // The saved offset is applied in a posted runnable so it runs after
                            // the new text has been laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GETTING_AUDIO_INFO_DIALOG: {
                // Showing this dialog starts the fetch. A null item removes the dialog and shows
                // an error toast, posted to the handler since the dialog is still being prepared.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_AUDIO_INFO_DIALOG);
                                Toast.makeText(Audio150216.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                // For a live stream not marked bad, a StreamMetadataTask fetches the stream data
                // and a null result records the uri in lastBadHtml; a stream already marked bad
                // shows its info without stream data.
                if (item.source.isLive()) {
                    // Live stream metadata
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamMetadataListener resultHandler = new StreamMetadataListener() {
                            @Override
                            public void onResult(
                                                 ShoutcastInfo shoutcastInfo) {
                                if (shoutcastInfo == null) lastBadHtml = item.uri;
                                showTrackInfo(item, shoutcastInfo);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(resultHandler);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Fills the dialog from embedded file metadata: a null response becomes
                // FileInfo.empty(), and an empty title falls back to the item's own title.
                TrackInfoTask.Listener resultHandler = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(FileInfo response
                                         ) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(GETTING_AUDIO_INFO_DIALOG);
                        if (response == null) {
                            response = FileInfo.empty();
                        }
                        String title = response.title;
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = response.artist;
                        trackInfoAlbum = response.album;
                        trackInfoYear = response.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(AUDIO_INFO_DIALOG);
                    }
                };
                // Get embedded meta-data from file
                if (item.isAsset()) {
                    AssetInfoTask trackTask = new AssetInfoTask(resultHandler);
                    trackInfoTask = trackTask;
                    try {
                        String uri = item.uri;
                        String folderPath = (playlist != null) ? playlist.folder : "Audio150216";
                        if (folderPath != null && !"".equals(folderPath)) {
                            uri = folderPath + "/" + uri;
                        }
                        trackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_AUDIO_INFO_DIALOG);
                                    Toast.makeText(Audio150216.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is read by FileMetadataTask from its uri.
                FileMetadataTask fileTask = new FileMetadataTask(resultHandler);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio150216_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if it never connected, then clears the flags
        // so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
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

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // The blink restarts from onServiceConnected when the screen starts again while paused.
        stopTimeBlink();

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int text) {
        // -1 means no primary color, so the controls bar keeps its background; the text color goes
        // to applyToolbarColors, where -1 means use the theme.
        if (primary != -1) {
            // We need to update the controls button bar
            toolbarColor = primary;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(text);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the scroll position and player state whenever the activity leaves the
        // foreground.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        // The share item is always shown as an icon action. The refresh item stays only when
        // refreshNeeded, and is expanded at once if an expansion started before the menu existed.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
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
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the off item and any other mode the on item; repeat defaults
                // to the off item for modes other than ONE_TRACK and ALL_TRACKS.
                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                result = true;
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Repeat items need a playlist and are otherwise left to the superclass. The shuffle
            // items never set result, so the superclass's answer is returned for them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                result = true;
                String infoText = "";
                // Prefers the service's now-playing text, whatever playlist it belongs to, plus
                // the uri for a remote track; otherwise this playlist's current item; and finally
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        infoText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (infoText.length() > 0) {
                            infoText += " ";
                        }
                        infoText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    infoText = buildListeningText(playlist.getCurrentItem());
                }
                if (infoText.length() == 0) {
                    infoText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, infoText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled and references dropped so late results find nothing
        // to update.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent;
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service while it plays this playlist; otherwise
            // only the local current index moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent =
                        new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                startService(prevIntent);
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
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                startService(nextIntent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast naming the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
            }
        }
    }

    /**
     * Explains the need, then opens the system screen that grants write-settings access to this
     * package; the answer comes back to onActivityResult with CAN_CHANGE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(final int operationType, int index) {
        pendingRingtoneType = operationType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.mivorio.dev349673.app607991");
                        intent.setData(uri);
                        startActivityForResult(intent, CAN_CHANGE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision re-checks canWriteSettings rather than using resultCode; with the grant in
        // place the storage step runs next, otherwise the pending operation is dropped.
        if (requestCode == CAN_CHANGE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; cancelling
     * by other means calls cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Publishes a playlist built without resources to the manager, then asks it to expand the
     * resource arrays into it and save the result; the outcome arrives as PLAYLIST_EXPANDED. The
     * refresh spinner shows until then.
     */
    private void expandPlaylist() {
        final Intent loadIntent =
                new Intent("com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.action.EXPAND", null,
                                getApplicationContext(), Audio150216_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio150216/playlist_22";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio150216_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio150216_track_files);
        loadIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio150216_track_titles);
        loadIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio150216_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio150216_track_types);
        loadIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME",
                "Audio150216_playlist.json");
        loadIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        showRefreshAction();
    }

}
