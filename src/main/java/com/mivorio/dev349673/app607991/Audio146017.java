/*
 * Shows one playlist of audio tracks and drives playback through a bound audio service, while a
 * bound cache service keeps track of downloaded copies of the tracks. The playlist is either built
 * straight from resource arrays or loaded and expanded by a playlist manager service, which
 * reports back by local broadcast; the receivers adopt the new playlist, keep the user's shuffle
 * and repeat modes, and hand the playlist to the audio service. Playback state flows from the
 * audio service's broadcasts into the seek bar, the time labels, the title and the play/pause
 * buttons, and a runnable posted on the seek bar polls the position every second while playing.
 * Row context menus set system sounds through a write-settings then storage permission chain,
 * share text, open a track info dialog filled by background metadata tasks, and manage the cache.
 * onStart binds both services and registers the receivers and onStop undoes all of it, so most
 * code checks audioService for null first.
 */
package com.mivorio.dev349673.app607991;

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

public class Audio146017 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoStart = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves the theme through AppInfo; the resolved id is then used to
     * look up the app name for share text.
     */
    int themeId = -1;

    /**
     * Turns the audio service's local broadcasts into screen updates. It is registered in onStart
     * and unregistered in onStop, so it only runs while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // This gets information from the AudioService
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When the service holds a different playlist, every broadcast is ignored, so another
            // screen's playback never overwrites this screen's title, seek bar or buttons.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for a name that is not a constant,
                // and NullPointerException when the STATE extra is missing, so the service must
                // always send one of the PlaybackState names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // A new track is loading: show its title, show the pause button, stop the
                    // blink and reset progress and the time label to zero before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button and hides play;
                        // updatePlayPauseButtons still forces false when this playlist is not the
                        // active one.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackState reads duration and position from the service and starts
                    // the one-second progress poll, so no position broadcast is needed to get the
                    // bar moving.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, the current time label blinks through the BlinkTimer;
                    // stopBlinking in the other states makes the label visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives after a
                        // restart finds the view again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks the title unless it already shows the "no track" placeholder, so
                        // that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows so their state indicators follow the
                // service. recyclerView is assigned in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlaybackState sets from getDuration; a missing extra counts as
                    // position 0.
                    int position = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the placeholder. When the service is stopped
                // and the title shows anything other than the placeholder, the title is blanked so
                // stale track text is not shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a broadcast without a message leaves
                // the title as it was.
                String txt = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                if (txt != null) {
                    setTrackTitle(txt);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // This gets information from the AudioCacheService
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reports the outcome of SetRingtoneService, which setAsSound starts, as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A missing type extra counts as a ringtone. Any other value that is not one of
                // the three RingtoneManager types makes getSoundTypeName throw.
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives the playlist manager's results. A successful load or expansion replaces the
     * playlist, a failed load starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceIsPlayingMyPlaylist = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    serviceIsPlayingMyPlaylist = playingPlaylist == null || playingPlaylist.isSameAs(playlist);
                }

                // Save the repeat and shuffle modes from the existing playlist (if any)...
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                // The manager hands playlists over through a static slot. savePlaylist and
                // expandPlaylist write to the same slot before they start the service.
                Playlist newPlaylist = Audio146017_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // ...so they won't be changed in the loaded playlist.
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // playlist already refers to the new object here, so syncServicePlaylist
                    // compares the service playlist against the new playlist.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a load is saved from here; an expansion is saved by the manager itself,
                    // because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (serviceIsPlayingMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackState();

                    // A Paused broadcast may have arrived before this playlist became active and
                    // been ignored, so the blink is restarted here.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that finds no usable saved playlist falls back to expanding the playlist
                // from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsPlayingMyPlaylist = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    serviceIsPlayingMyPlaylist = playingPlaylist == null || playingPlaylist.isSameAs(playlist);
                }

                // Save the repeat and shuffle modes from the existing playlist (if any)...
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                // Same steps as the loaded case, except that nothing is saved here because the
                // manager saves after expanding.
                Playlist newPlaylist = Audio146017_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // ...so they won't be changed in the newly-expanded playlist.
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsPlayingMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager slot is empty, so the spinner never keeps turning
                // after an expansion result.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra has to name a PlaylistStatus constant or valueOf throws;
                    // only ERROR_EXPANDING has an effect, and it only stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    // Hands the loaded playlist to the audio service, keeping the service's current item
    // when it is playing an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service. When the service has no playlist, the new one is
        // handed over directly. When the service playlist does not match the activity's and is not
        // the same as the new one, the method returns early and the service keeps its own
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Recovers the service's current track in the new playlist. When the service
                    // playlist's index is -1 or does not point at the item the service is playing,
                    // the item is looked up by indexOf and then by URI; no service item gives -1.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or any other invalid index, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Synchronize states
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 after every hand-over to the service, as it is at the other
            // setPlaylist calls in this activity.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics getters read the title string and the fixed type name; they take no other
        // input.
        return (getString(R.string.Audio146017_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * A vibrantColor of -1 means no swatch was found, so the controls bar keeps its background.
     * The text color is passed on as-is; -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantTextColor);
    }

    private int toolbarColor;
    /**
     * Mirrors the title text even while the title view is not found. Several checks compare it
     * with the no_track placeholder, and it is saved and restored across recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together with cacheServiceBindRequested, this keeps onStart from binding twice before the
     * connection arrives and lets onStop unbind a bind request that has not connected yet.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache sync, started from cacheConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    // Name/description dialog stuff
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is saved in the bundle, so a fetch still
     * pending at recreation is known to onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when its result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose metadata fetch returned null; isNewHtml refuses that URI so it
     * is not fetched again. Only the most recent failure is kept.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh action is removed;
     * the spinner methods do nothing to it while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; it is cleared by the dialog's OK
     * button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be replaced by the service's own object in
     * onServiceConnected or by a manager result, so other code compares playlists with isSameAs.
     */
    private Playlist playlist;

    /**
     * Builds the share text for one item. With title "Song", year "1999", artist "Band" and no
     * album, a local item gives "Song (1999, Band)"; a remote item adds a space and its URI; an
     * item without a title falls back to the URI alone. A non-empty result is wrapped in the
     * listening_to string, and an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String nowPlayingTitle = item.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                nowPlayingText = nowPlayingTitle;

                String releaseYear = item.year;
                String copyright = item.artist;
                String genre = item.album;
                boolean haveYear = (releaseYear != null && releaseYear.length() > 0);
                boolean haveCopyright = (copyright != null && copyright.length() > 0);
                boolean haveGenre = (genre != null && genre.length() > 0);
                // Tracks whether a value has already been written inside the parentheses, so a
                // comma goes only between two values and never in front of the first one.
                boolean first = true;
                if (haveYear || haveCopyright || haveGenre) {
                    // There is at least one attribute...
                    nowPlayingText += " (";
                    if (haveYear) {
                        nowPlayingText += releaseYear;
                        first = false;
                    }
                    if (haveCopyright) {
                        if (!first) {
                            nowPlayingText += ", ";
                        }
                        nowPlayingText += copyright;
                        first = false;
                    }
                    if (haveGenre) {
                        if (!first) {
                            nowPlayingText += ", ";
                        }
                        nowPlayingText += genre;
                    }
                    nowPlayingText += ")";
                }

                // The URI is added only in the titled branch; the untitled branch already shows
                // the URI alone.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise true only
     * when a file exists at the path the cache service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Runs on a background thread, and its activity field must be set before execute, as
     * cacheConnection does. It reads the activity's playlist and services directly and returns a
     * Boolean that says whether any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        // Synchronizes the audio service with the cache service.  This involves making sure that
        // all items' cache status is up-to-date, and all items selected to be cached are put into
        // the queue.

        Audio146017 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            String uri;

            // Needs both a playlist and a bound cache service. Each loop checks isCancelled, so
            // onStop's cancel ends the pass early.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean doCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    // When the service is playing another playlist, AudioItem.empty() stands in as
                    // the comparison item, so no row is treated as the service's current track.
                    boolean serviceIsPlayingMyPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem serviceItem = serviceIsPlayingMyPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.cacheService.hasItem(uri)) {
                                // We have something in the cache corresponding to this item...
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file still exists; otherwise it is unpinned and the change
                                // is noted.
                                if (cacheItem.pinned) {
                                    // This item should not be cached; get rid of it unless its file is still there.
                                    if (!(doCache && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doCache && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        // Just take it out of the cache.
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState currentCacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading when
                                // the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING entry whose item is not the service's current track is
                                // set to STOPPED.
                                if (autoDownload && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((currentCacheState == CacheItem.CacheState.PLAYING ||
                                        currentCacheState == CacheItem.CacheState.STREAMING) &&
                                        (!serviceIsPlayingMyPlaylist || !isServiceItem)) {
                                    // The item is no longer playing; stop it
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track takes its cache state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player leaves the entry alone through the continue.
                            if (serviceIsPlayingMyPlaylist && isServiceItem) {
                                CacheItem.CacheState currentCacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        currentCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        currentCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Don't change anything if the item is stopped.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    currentCacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemState(uri, currentCacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the pinned and downloaded entries are
                    // reconciled, by the same rules as above; no playback states are written.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (doCache && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Get rid of this item.
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (doCache && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        // Just take it out of the cache.
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // No cache service; keep the existing state of the cache for now.
                AudioCacheService cacheService1 = activity.cacheService;
            }

            // false when nothing was touched, including when the playlist or the cache service is
            // missing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when the pass finished without cancellation and changed
            // something; the cast works because doInBackground always returns a Boolean.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both colors are replaced by applyThemeColors during onCreate whenever the toolbar theme
     * attribute resolves.
     */
    int primaryColor = -536870913;
    int secondaryColor = -536870913;
    /**
     * These views are found lazily by the setters; onStop drops trackTitleView and seekBar so they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives;
     * onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Switches for the row context menu actions; each is also checked again when its item is
     * selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views safely
     * from task callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed by the first of onServiceConnected and refreshList that has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Reached after bindService in onStart or playTrack. It takes the service from the binder's
     * reference, refreshes the playback UI and restarts the blink when this playlist is paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackState();
            if (audioService != null && isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a playlist with tracks, that playlist is adopted
                // only if it is the same as this one, so its current index and state show in the
                // list. When the service holds none, or an empty one, this playlist is given to it
                // with auto-start off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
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

                // Plays the requested track only when the service is stopped or busy with another
                // playlist, so playback already running on this playlist is not restarted. The
                // request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at its data files and a CacheSyncTask brings
     * each entry in line with the current playlist and player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio146017_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio146017.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    private CacheApi pendingLoader;

    /**
     * Each tick flips the current time label between visible and invisible; the period comes from
     * BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself on the seek bar every 1000 ms while the service is playing and stops when
     * playback stops. A position of -1 means no position, so the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks the submenu item that matches the current modes: SEQUENTIAL checks shuffle off and
     * any other mode checks shuffle on; ONE_TRACK and ALL_TRACKS check their own items and
     * anything else checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu playlistModeSubMenu = modeItem.getSubMenu();
            if (playlistModeSubMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int menuItemId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = playlistModeSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu repeatModeSubMenu = modeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row position;
     * onContextItemSelected decodes both. An invalid position adds nothing, so no action gets a
     * bad index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null) {
            return;
        }

        // Verify the position
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);

            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone action is offered only on devices that hasTelephony accepts.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent controlIntent;
        final int viewId = v.getId();
        // Play first gives the service this playlist, then sends the play action with the
        // playlist's current index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                controlIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackIndex);
                controlIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                startService(controlIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        } else if (viewId == R.id.prev) {
            // With this playlist active the service moves tracks. Otherwise only the local index
            // moves and the rows are redrawn, so the next play starts from the new track.
            if (isPlaylistActive()) {
                controlIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(controlIntent);
            } else {
                // Just move the current track in the playlist back without starting a player.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio146017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(controlIntent);
            } else {
                // Just move the current track in the playlist forward without starting a player.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio146017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // turns shuffle off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
     * statusText is updated even when the view cannot be found, so comparisons against the
     * placeholder still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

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
     * Always finds the seek bar again because onStop clears it. When this playlist is active, the
     * bar is enabled and filled from the service; otherwise every control is reset to the "no
     * track" state.
     */
    private void updatePlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is applied only when the title view was never found, no
                    // title is known, or the placeholder is showing, so an error message or
                    // another title already on screen stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int time = audioService.getPosition();
                    String timeString;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeString = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    // A duration of -1 leaves the total label at 0:00.
                    timeString = "0:00";
                    time = audioService.getDuration();
                    if (time != -1) {
                        timeString = TimeFormatter.format(time);
                    }
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only user drags seek, and
                // only while this playlist is active; the label follows the drag position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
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
    }

    @Override protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist is active and playing,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlaylistActive());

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
     * Does nothing until the current time view has been found; otherwise it stops the timer and
     * makes the label visible, since the timer may have left it invisible mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    // The permission request waiting to be continued, and the item it is for.
    private int pendingRequestType = -1;
    /**
     * Both values return to -1 whenever the request finishes, is refused or is cancelled.
     */
    private int pendingItemIndex = -1;

    /**
     * Called with a fetch result, from a task callback or from the asset error path. The work is
     * posted to the handler, which removes the progress dialog, fills the dialog fields and shows
     * the track info dialog.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo scInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final ShoutcastInfo finalScInfo = scInfo;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio146017.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with the object ShoutcastInfo.empty() returns, so only
                    // a real result adds the stream lines. With a song title, the title becomes
                    // the item title, two line separators, then the song title.
                    if (finalScInfo != null && finalScInfo != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // Add Shoutcast titles as their own lines
                        trackInfoTitle = finalScInfo.getSongTitle().length() > 0 ? (finalItem.title + nl + nl + finalScInfo.getSongTitle()) : finalItem.title;

                        // Shoutcast info: status
                        trackInfoShoutcast = getString((finalScInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Shoutcast info: listeners
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, finalScInfo.currentListeners, finalScInfo.uniqueListeners);

                        // Shoutcast info: peak listeners
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, finalScInfo.peakListeners);

                        // Shoutcast info: max listeners
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, finalScInfo.maxListeners);

                        // Shoutcast info: bit rate
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, finalScInfo.bitrate);
                    } else {
                        // We only have the track title.
                        trackInfoTitle = finalItem.title;

                        // Shoutcast info: none
                        trackInfoShoutcast = "";
                    }

                    // Additional info: artist(s)
                    trackInfoArtist = "";

                    // Additional info: album title
                    trackInfoAlbum = "";

                    // Additional info: release year
                    trackInfoYear = "";

                    // Playlist description
                    trackInfoDescription = finalItem.description;

                    // Track info scroll position
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * true for any non-null URI other than the last one that failed; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; every other mode
     * resets the shuffle drawable and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is shuffled when the mode becomes SHUFFLE. The service playlist only gets
     * the new mode, and is shuffled as well only when hasSameTracks reports it differs from this
     * playlist. The mode is persisted under PLAYLIST_MODE, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equivalentToMyPlaylist = (playlist != null) && servicePlaylist.hasSameTracks(playlist);
                if (!equivalentToMyPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // reads the new mode.
                editor.commit();
            }
        }
        // The menu passes null to set a mode without a toast; the buttons pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets its own icon and ALL_TRACKS is tinted with the primary color; OFF and any
     * other mode show the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the icon and persists the name
     * under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to the separate cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One reused Toast, so quick mode changes replace the visible text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio146017.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the action and row before asking. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult picks the request up again; cancel, the
     * negative button or any other button clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        final int PERMISSION_REQUEST_CODE = 50;
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev349673.app607991");
                        intent.setData(uri);
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Below Android M no runtime grant exists, so writing settings is always allowed there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second step of the sound chain. Without storage permission, the type (1 ringtone, 2
     * notification, 3 alarm) is used as the permission request code, optionally after a rationale
     * dialog. With permission already granted, the sound is set at once and the pending request is
     * cleared.
     */
    private void requestStoragePermission(final int type, final int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(Audio146017.this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio146017.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still equals type here, so the result reaches
                                // the same case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio146017.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio146017.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Any other type sets nothing, but the pending request is cleared all the same.
            switch (type) {
                case 1: // Ringtone
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification sound
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm sound
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) Audio146017.this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
        // phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-null item, a
     * non-live source and, for ringtones, telephony, with a toast for each failure. On success it
     * starts SetRingtoneService with the item, the playlist folder and the type, and the result
     * arrives through SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        // Type is one of the RingtoneManager constants (int)
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                // First verify the index
                if (playlist.isValidIndex(index)) {
                    // Then get the item at the index
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        // Don't try to make a live stream into a ringtone/alarm/notification!
                        String soundTypeString = getSoundTypeName(type);
                        Toast.makeText(Audio146017.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeString),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio146017.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setSound = new Intent(Audio146017.this, SetRingtoneService.class);
                    setSound.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
                    setSound.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setSound.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setSound);
                } else {
                    Toast.makeText(Audio146017.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio146017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeString = getSoundTypeName(type);
            Toast.makeText(Audio146017.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeString), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types, so
     * callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return (getString(R.string.ringtone));
            case RingtoneManager.TYPE_NOTIFICATION:
                return (getString(R.string.notification_sound));
            case RingtoneManager.TYPE_ALARM:
                return (getString(R.string.alarm_sound));
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio146017_activity_title);

        // Inflates the controls into the stub. NO_ID as the inflated id lets the inflated layout
        // keep its own ids, so the control lookups that follow find their views.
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
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler; much of the code uses recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // We need to not expand the playlists when the instance is being restored from the bundle.
        boolean restoringTrackInfo = false;

        // Restores the track info fields, the title and the menu flags written by
        // onSaveInstanceState. A pending item also counts as restoring, since its dialog is coming
        // back.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo |= pendingItem != null;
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
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Find out if we're starting from a notification.
            intent.getBooleanExtra("fromNotification", false);
        }

        // The first of onServiceConnected and refreshList that sees both a playlist and a service
        // uses autoPlayTrack or this flag.
        pendingAutoPlay = false;

        // When the manager is not already busy, an expandable playlist is loaded in the
        // background, and its result comes through PlaylistManagerReceiver; any other playlist is
        // built from the resource arrays at once and shown.
        if (!Audio146017_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio146017_track_types, R.array.Audio146017_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist.
                long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The static expander uses the same key and the current shuffle and repeat modes
                // as expandPlaylist, so both paths build comparable playlists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio146017/playlist_2";

                Playlist.PlaylistExpander staticExpander = expander.withResources(this, R.array.Audio146017_track_files,
                        R.array.Audio146017_track_titles, R.array.Audio146017_track_descriptions,
                        R.array.Audio146017_track_types);
                staticExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                staticExpander.shuffleMode = getShuffleMode();
                staticExpander.repeatMode = getRepeatMode();
                staticExpander.className = this.getClass().getName();
                playlist = staticExpander.build();
                refreshList();
            }
        } else {
            // The manager is already loading, so no new request is sent. After a fresh start the
            // refresh action follows expandability, and the spinner starts when an expansion is
            // under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio146017_track_types, R.array.Audio146017_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio146017_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is open.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load Ad Manager
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * A swatchText of -1 asks for the toolbar theme's primary color, and primaryColor is left as
     * it is when the theme attribute does not resolve. The secondary color is derived from the
     * primary one when the theme resolves and equals it otherwise. Transport controls, title and
     * times take the primary color, the mode indicators the secondary one.
     */
    private void applyThemeColors(int swatchText) {
        // Compute the theme color
        if (swatchText == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchText = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = swatchText;
            }
        } else {
            primaryColor = swatchText;
        }
        secondaryColor = primaryColor;

        int toolbarTheme1 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme1 != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme1), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView time1 = (TextView) findViewById(R.id.time_current);
        if (time1 != null) {
            time1.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time2 = (TextView) findViewById(R.id.time_total);
        if (time2 != null) {
            time2.setTextColor(primaryColor);
        }
    }

    /**
     * Shuffle and repeat modes go in this named file, while list position and track go in the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The intent carries only the file name, so the playlist is put into the manager's static slot
     * before the service starts.
     */
    private void savePlaylist() {
        // Start the service to save the playlist.
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.action.SAVE", null, this, Audio146017_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio146017_playlist.json");
        Audio146017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            // Defaults to the top when no position was saved.
            int listIndex = savedValues.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the playback
     * state name and current index of the playlist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save list position and playlist indexes
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Runs before every display of a managed dialog. For track info it fills each section from the
     * trackInfo fields and hides a section's heading, rule and text when its value is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView comes from onCreateDialog, which runs before the first
                // onPrepareDialog for the same id.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the scroll is applied after the dialog has laid out its new
                        // text; scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Opening the progress dialog starts the fetch, so each showDialog of this id begins a
            // new lookup. Without a pending item only an error toast is posted.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem == null) {
                    if (handler != null) {
                        // Tell the user that something is messed up
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(Audio146017.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }

                final AudioItem item = pendingItem;

                // For live streams the stream metadata is fetched unless this URI failed before. A
                // null result records the URI as failed and still shows the item's own details.
                if (item.source.isLive()) {
                    // It's a stream; fetch its Shoutcast info.
                    String html = item.uri;

                    if (isNewHtml(html)) {
                        // If this item's URL hasn't given us an error yet, get the title.
                        pendingItem = item;

                        StreamMetadataListener notifier = new StreamMetadataListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(notifier);
                        this.infoTask = task;
                        task.execute(new String[]{html});
                    } else {
                        // Show what we have without Shoutcast info.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    break;
                }

                // For files and assets, a TrackInfoTask listener receives the tags; a null
                // FileInfo is replaced by FileInfo.empty(), so every field can be read.
                pendingItem = item;

                // Tell the AsyncTask to report success/failure of track info.
                TrackInfoTask.Listener notifier = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(FileInfo i) {
                        FileInfo f = i != null ? i : FileInfo.empty();
                        onTrackInfo(f.title, f.album, f.artist, f.year);
                    }
                    
                    // Clears the fetch state, closes the progress dialog and shows the tags. An
                    // empty tag title falls back to the item title, and the description always
                    // comes from the item.
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Assets are opened relative to the playlist folder. Folder "tracks" and URI
                // "a.mp3" give "tracks/a.mp3"; with no playlist the folder "Audio146017" is used,
                // and an empty folder leaves the URI as it is.
                if (item.isAsset()) {
                    // It's an asset, so read it through an asset file descriptor.
                    AssetInfoTask task = new AssetInfoTask(notifier);
                    this.infoTask = task;
                    try {
                        String uri = item.uri;
                        String assetsFolder = (playlist != null) ? playlist.folder : "Audio146017";
                        if (assetsFolder != null && (!"".equals(assetsFolder))) {
                            uri = assetsFolder + "/" + uri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        task.execute(new AssetFileDescriptor[]{afd});
                        // We're done until the response comes back...
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is read by FileMetadataTask from its URI.
                    FileMetadataTask task = new FileMetadataTask(notifier);
                    this.infoTask = task;
                    task.execute(new String[]{item.uri});
                    // We're done until the response comes back...
                }
                break;
        }
    }

    /**
     * The item id is the row position and the group id is the action, as set in
     * onCreateContextMenu. The sound actions try the write-settings grant first and then the
     * storage grant.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // Ringtone...
                    if (!ringtoneEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2: // Notification sound...
                    if (!notificationEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3: // Alarm sound...
                    if (!alarmEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4: // Share...
                    if (!shareEnabled) {
                        break;
                    }

                    // Shares buildNowPlayingText for the row, or "listening to" with the app name
                    // when that text is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareString = buildNowPlayingText(item);
                            if (shareString.length() == 0) {
                                String appName = AppInfo.getAppName(Audio146017.this, themeId);
                                shareString = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(Audio146017.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio146017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;

                // The progress dialog's onPrepareDialog starts the fetch for pendingItem, so it
                // must be set before showDialog.
                case 6: // Track information...
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Builds a play intent for this row, wrapped in a PendingIntent that the cache
                // service fires after the download. The intent also carries the playlist id, the
                // manager's prefs prefix, the title and a second PendingIntent that loads the
                // saved playlist.
                case 11: // Cache track and play it...
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            // Each PendingIntent gets its own IdGenerator request code, so the two
                            // do not replace each other as equal PendingIntents would.
                            int pendingId = IdGenerator.next();

                            Playlist playlistCopy = playlist;

                            String title = item.title;
                            Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null, Audio146017.this, AudioService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX", Audio146017_PlaylistManager.getPrefsKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio146017_PlaylistManager.createLoadIntent(this, "Audio146017_playlist.json");
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                            PendingIntent pending = PendingIntent.getService(this, pendingId, intent, 0);

                            if (pending != null) {
                                // Without a bound cache service the same download is sent as a
                                // DOWNLOAD intent with autoplay on and the play PendingIntent
                                // attached.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pending);
                                } else {
                                    Intent workClient = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD");
                                    workClient.setClass(getApplicationContext(), AudioCacheService.class);
                                    workClient.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item.uri);
                                    workClient.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                    workClient.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", pending);
                                    startService(workClient);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio146017.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download for downloadable, non-live items, through the bound service or
                // a DOWNLOAD intent with autoplay off.
                case 12: // Add to cache queue
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadIfAbsent(item.uri);
                            } else {
                                Intent workClient = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD");
                                workClient.setClass(getApplicationContext(), AudioCacheService.class);
                                workClient.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item.uri);
                                workClient.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                                startService(workClient);
                            }
                        }
                    }
                    break;

                case 13: // Remove from cache queue.
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14: // Listen to stream
                case 15: // Listen to cached track
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case 16: // Pause
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                    break;

                // For the playing row the service seeks to 0; for any row the cache entry's size
                // is reset to 0 when the cache service is bound. The rows are redrawn only if one
                // of these happened.
                case 18: // Rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean itemChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            itemChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            itemChanged = true;
                        }

                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Remove from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent workClient = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE");
                                workClient.setClass(getApplicationContext(), AudioCacheService.class);
                                workClient.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item.uri);
                                startService(workClient);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            // Items with id -1 go to the superclass.
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Managed dialogs are built once per id until removeDialog. The track info view is kept in
     * trackInfoView for onPrepareDialog, and OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio146017.this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                Audio146017.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio146017.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling cancels the running task, clears the pending item and removes the
                // dialog, so the next request builds a fresh one. With no task running, cancelling
                // does none of this.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio146017.this.infoTask != null) {
                            Audio146017.this.infoTask.cancel(true);
                            Audio146017.this.infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used by requestWriteSettingsPermission. When settings can now
        // be written, the saved action moves on to the storage step; otherwise it is dropped.
        final int PERMISSION_REQUEST_CODE = 50;
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPlaylistActive() {
        // true only when the service is bound and holds a playlist that isSameAs this one; most
        // playback UI is gated on it.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestStoragePermission; a grant sets the
     * sound for the saved row. The pending request is cleared afterwards in every case, even for
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The keys match those read in onCreate. The dialog's scroll offset is read live so a rotation
     * keeps it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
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

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a restored list reopens where it was.
        saveListPosition();
        retainingInstance = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata fetch so its callback does not show a dialog on a destroyed activity.
     */
    @Override public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            this.infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds both services with BIND_AUTO_CREATE unless already bound or requested, then registers
     * the three local receivers. The pending flags prevent a second bindService before the first
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations never pile up.
        if (audioServiceReceiver == null) {
            String[] actions = {"com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED",
                                "com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED",
                                "com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED",
                                "com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED",
                                "com.mivorio.dev349673.app607991.broadcast.ERROR"};
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            String[] actions = {"com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET",
                                "com.mivorio.dev349673.app607991.SetRingtoneService.ERROR"};
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            String[] actions = {"com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_LOADED",
                                "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                                "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_SAVED",
                                "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                                "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.ERROR"};
            IntentFilter filter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                filter.addAction(actions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives on a first start, when audioService is null, so the
        // screen first shows the "no track" state.
        updatePlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views so the next start
     * finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio146017_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release audio service
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // The blink restarts from onServiceConnected when the screen starts again while paused.
        stopBlinking();

        stopRefreshAnimation();
    }

    /**
     * Sets the index, then plays only when the adapter has an item there and the service is bound:
     * the playlist goes to the service and the play action carries the index. Without a binding
     * the same intent is used to bind, and updatePlaybackState then runs from onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Tell the service which track to play
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached view lets updatePlaybackState replace the title with the new
            // track's text.
            trackTitleView = null;

            // Bind to the audio service if necessary.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A playlist built from resources never changes, so only expandable playlists are checked
        // again on return.
        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();

        // See where the playlist manager is with the playlists.
        PlaylistStatus status = Audio146017_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadPlaylist = new Intent("com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.action.LOAD", null, this, Audio146017_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio146017_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadPlaylist);
    }

    /**
     * Seeds the manager slot with a playlist built from an expander with the current modes, then
     * passes the resource ids so the manager can expand it and save it afterwards. The spinner
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio146017_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio146017/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio146017_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", R.array.Audio146017_track_files);
        expand.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio146017_track_titles);
        expand.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio146017_track_descriptions);
        expand.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio146017_track_types);
        expand.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio146017_playlist.json");
        expand.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio146017));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play runs only with a connected service, and only when it is stopped or paused on
        // another playlist, so playback already running is not restarted.
        if (playlist != null && audioService != null) {
            // When continuing paused, the position is not changed.
            if (autoPlayTrack >= 0) {
                boolean serviceIsPlayingMyPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsPlayingMyPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean serviceIsPlayingMyPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsPlayingMyPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Returns early so no flag is touched when no auto-play was asked for.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Returns null only when the preferences cannot be read. A missing entry reads as SEQUENTIAL,
     * and a stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        return shuffleMode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Hard-code a default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns null only when the preferences cannot be read; a missing entry reads as OFF.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        return repeatMode;
    }

    /**
     * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Hard-code a default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Started once the options menu is ready.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops a spinner request made before the menu existed.
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with the share icon, or removed when the share
        // action is off.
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

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String text = "";

                // While the service has a track, the share text is its now-playing title plus the
                // URI of a remote item. Otherwise it is built from this playlist's current item,
                // with the app name as the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    // Preparing, Playing or Paused
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }

                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(Audio146017.this, themeId);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                break;

            // The shuffle cases call setShuffleMode without a message, so no toast appears;
            // handled stays false for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat cases act only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // The list position is saved first, so refreshList can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
}
