/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService for playback
 * and an AudioCacheService for downloads. onStart binds both services and registers local
 * broadcast receivers, and onStop saves state, unbinds and unregisters them. The playlist is
 * either built straight from resource arrays in onCreate, or requested from
 * Audio150225_PlaylistManager, which answers by broadcast and passes the list back through its
 * static current-playlist slot. Shuffle and repeat modes are kept in shared preferences and copied
 * onto both the activity's playlist and the service's playlist. Context-menu actions share a
 * track, show its metadata, control cache downloads, or set it as a system sound; the sound path
 * runs through a write-settings step and a storage-permission step that carry their target in
 * pendingCategoryId and pendingSoundType.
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

public class Audio150225 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean logEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeId, and it is later passed
     * to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Set from onToolbarSwatchReady and used as the background colour of the music controls bar.
     */
    private int swatchColor;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls; this semi-transparent white holds only until applyThemeColors runs
     * at the end of onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive mode indicators, such as shuffle off or repeat off; applyThemeColors
     * derives it from primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle; compared with R.string.no_track to tell whether the
     * placeholder is showing, and saved in instance state so a recreated screen shows the same
     * title.
     */
    private String statusText;
    private SeekBar seekBar;

    /**
     * serviceBound turns true when the audio connection reports in; bindPending turns true when
     * bindService is called and stays true after connecting. onStop unbinds when either is set, so
     * a bind still in flight is released as well.
     */
    private boolean serviceBound = false;
    /**
     * Same pair of flags as above, for the cache service connection.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    private boolean bindPending = false;
    /**
     * True when the track resources need expanding through the playlist manager; such a list is
     * loaded from and saved to its JSON file, and a refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the playlist and the service are ready; every place that
     * consumes it sets it back to false.
     */
    private boolean autoPlayFirst;
    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance when
     * both describe the same list, so changes are then shared with the service.
     */
    private Playlist playlist;

    /**
     * Created in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheApi cacheHolder;

    /**
     * These flags decide which context-menu entries are added and whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Refresh menu item, null before the menu exists or when no refresh action is wanted;
     * startRefreshSpinner records a pending request while it is null.
     */
    private MenuItem refreshItem;

    /**
     * True while the track-info dialog (id 2) is meant to be up; saved in instance state and
     * cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for id 2 and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The track* strings are the dialog's contents; they are saved and restored with instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null while a fetch runs, and saved as a parcelable
     * so onCreate can tell that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog, saved from the live view in onSaveInstanceState and
     * restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * URL of the last live stream that gave no metadata; isNewHtml refuses it so a repeat request
     * does not fetch again. Volatile so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; onServiceConnected or
     * createPlaylistView consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for an item. With a title it is "title (artist, album, year)", listing
     * only the parts present: title "Song", artist "A", year "1999" and no album give "Song (A,
     * 1999)", and album "B" with no artist gives "Song (B)". With no artist, album or year it is
     * the bare title. An untitled item falls back to its URL, and a null item gives an empty
     * string. A non-empty result is wrapped in R.string.listening_to; otherwise an empty string is
     * returned.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String info = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    info = title + " (";
                    if (haveArtist) {
                        info += artist;
                        if (haveAlbum) {
                            info += ", ";
                            info += album;
                        }
                        if (haveYear) {
                            info += ", ";
                            info += year;
                        }
                    }
                    else if (haveAlbum) {
                        info += album;
                        if (haveYear) {
                            info += ", ";
                            info += year;
                        }
                    }
                    else if (haveYear) {
                        info += year;
                    }
                    info += ")";
                }
                else {
                    info = title;
                }
                // For a remote item the URL is appended after a space, so title "Song", artist "A"
                // and uri U give "Song (A) U" inside the wrapped message.
                if (audioItem.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            }
            else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }
        // An empty info gives an empty string rather than the wrapped message; callers test the
        // length and fall back to the app name.
        String msg = info.length() > 0 ? getString(R.string.listening_to, info) : "";
        return msg;
    }

    private int pendingCategoryId = -1;
    private int pendingSoundType = -1;

    /**
     * Storage-permission step of setting a sound. categoryId is 1 for ringtone, 2 for notification
     * and 3 for alarm, and also serves as the permission request code; soundType is passed on as
     * the track index, the first argument of setAsSound.
     */
    private void requestSoundPermission(final int categoryId, final int soundType) {
        // Stored because onRequestPermissionsResult receives only the request code and needs the
        // track index from here.
        pendingCategoryId = categoryId;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, a confirm dialog explains the request; OK asks again
            // with the stored category as request code, and any other button or cancel clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio150225.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingCategoryId);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingCategoryId = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingCategoryId = -1;
                                pendingSoundType = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, categoryId);
            }
        }
        else {
            // Already got permission
            switch (categoryId) {
                // Maps the category to a RingtoneManager type; any other category does nothing but
                // still clears the pending pair below.
                case 1:
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished, so nothing is left for onRequestPermissionsResult or
            // onActivityResult to continue.
            pendingCategoryId = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Shows stream metadata in the info dialog. Clearing the task and item first means
     * onSaveInstanceState no longer records a fetch in progress; the UI work is posted to the
     * main-thread handler because the metadata callback can arrive from a background task.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        final AudioItem finalItem = item;
        final ShoutcastInfo finalInfo = info;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the "getting track info" progress dialog before the info dialog
                    // opens.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Identity comparison: only the very object ShoutcastInfo.empty() returns
                    // counts as no metadata, and then the item title is shown alone.
                    if (finalInfo != null && finalInfo != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String name = finalInfo.getSongTitle();
                        // A song title from the stream goes below the item title after a blank
                        // line, e.g. "Radio" then "Song X".
                        if (name.length() > 0) {
                            trackInfoTitle = finalItem.title + nl + nl + name;
                        }
                        else {
                            trackInfoTitle = finalItem.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastInfo = Audio150225.this.getString(finalInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + Audio150225.this.getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + nl
                                + Audio150225.this.getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + nl
                                + Audio150225.this.getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + nl
                                + Audio150225.this.getString(R.string.metadata_bitrate, finalInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = finalItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams have no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above, so they must be filled before
                    // this call.
                    showDialog(2);
                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Handles the audio service binding. On connect it takes the service from the binder,
     * refreshes the controls, reconciles the two playlists and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service paused on this playlist gets the blinking time straight away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // An empty service takes the activity's playlist, starting from index 0 without
                // auto-starting.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(pl)) {
                    playlist = pl;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // The requested track plays only when the service is stopped or holds another
                // list, so returning to a screen whose list is already playing does not restart
                // it; both auto-play flags are cleared either way.
                if (autoPlayTrack >= 0) {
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
            // Service modes may now be available, so the shuffle and repeat indicators are
            // redrawn.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding: it sets the current and preloaded cache file names, then
     * starts a CacheSyncTask that holds this activity; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio150225_cache.dat");
            // Each connection starts a fresh task, replacing the field's previous task.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio150225.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * True for any non-null URL other than the last one that failed to give stream metadata; after
     * stream U fails, isNewHtml(U) is false and the next info request for U opens the dialog with
     * empty info instead of fetching.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Each run flips the current-time view between visible and invisible, which makes the time
     * blink while paused. resetTimeBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so the view alternates on each run.
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the time.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, and used to post UI
     * work from background callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second; it re-posts itself only while the service is
     * playing, so a pause ends the loop and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int pos = audioService.getPosition();
            // -1 means the service has no position; the bar gets -1, which ProgressBar clamps to
            // 0, and the label shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service as start intents, so
     * nothing happens with no bound service; previous and next act on the service only while it
     * plays this list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service every time and starts at the
                // playlist's current index, or 0 with no playlist, so playback begins at the
                // highlighted row.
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
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service plays another list or none, only the local index moves and the
            // list redraws to show the new highlight.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // MANUAL reason is given so the playlist treats this as a user step.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other mode is treated as on and turns
            // shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (getRepeatMode()) {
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
     * SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the current icon with
     * the primary tint; any other mode resets to the secondary look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and toasts. Choosing SHUFFLE reorders
     * the list straight away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String indicatorMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when it does not hold the same tracks as ours,
            // so a list already shuffled above is not shuffled again.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if (indicatorMessage != null && indicatorMessage.length() > 0) {
            showToast(indicatorMessage);
        }
    }

    /**
     * ONE_TRACK gets its own icon; OFF uses the secondary tint, the other modes the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: service, playlist, indicator, REPEAT_MODE preference, then
     * an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String indicatorMessage) {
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
        if (indicatorMessage != null && indicatorMessage.length() > 0) {
            showToast(indicatorMessage);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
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
     * Stores an expander built with the key, modes and class name but no resources as the
     * manager's current playlist, then starts the manager to fill it from the four resource arrays
     * and save it to the JSON file. The PLAYLIST_EXPANDED or ERROR broadcast stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent pl = new Intent("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio150225_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio150225/playlist_23";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio150225_PlaylistManager.setCurrentPlaylist(expander.build());
        pl.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", R.array.Audio150225_track_files);
        pl.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio150225_track_titles);
        pl.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio150225_track_descriptions);
        pl.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio150225_track_types);
        pl.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio150225_playlist.json");
        pl.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pl);
        startRefreshSpinner();
    }

    /**
     * Holds the shuffle and repeat modes; the list position goes instead to the activity-private
     * file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Since an unset key already yields OFF, the playlist and service
     * fallbacks run only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same as getSavedRepeatMode, with SEQUENTIAL as the default for an unset key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Asks the manager to read the JSON file when it is no older than maxAge milliseconds; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand instead. 86400000 ms is 24 hours.
     */
    private void loadPlaylist(long maxAge) {
        Intent pl = new Intent("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.action.LOAD", null,
                this, Audio150225_PlaylistManager.class);
        pl.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio150225_playlist.json");
        pl.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(pl);
    }

    /**
     * The manager reads the list from its static slot, so the slot must be set before the service
     * starts.
     */
    private void savePlaylist() {
        Intent pl = new Intent("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.action.SAVE", null,
                this, Audio150225_PlaylistManager.class);
        pl.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio150225_playlist.json");
        Audio150225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pl);
    }

    private void restoreListPosition()
    {
        // Falls back to row 0 when no position was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, such as an empty list, and is
            // stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", pos);
                    // The playlist's playback state name and current index are written alongside
                    // the scroll row.
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Central test for whether the controls reflect the service: the service exists, we have a
     * playlist and it is the same list as the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Re-finds the seek bar, which onStop clears. If the service is not playing this list the
     * controls are reset to a blank state and the list is redrawn; otherwise the bar, times and
     * title are filled from the service, polling starts while playing, and a seek listener is
     * attached.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already set by broadcasts is kept; the service text replaces only a
                    // missing title or the placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 from getDuration shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags seek the service only while it plays this list; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Views are looked up lazily because onStop and playTrack null them and the layout may not be
     * ready on the first call.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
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

    /**
     * progressPending records a spinner request made before the menu existed, and
     * onCreateOptionsMenu honours it; needRefreshAction decides whether the refresh item is kept;
     * retainingConfig is true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean progressPending;
    private boolean retainingConfig;
    private boolean needRefreshAction;

    /**
     * Expanding the refresh item's action view shows it as busy; with no menu yet, the request is
     * remembered instead.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Also clears any remembered request, so a later menu build does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The first call creates the adapter with this activity as click and context-menu listener;
     * later calls only swap in the new playlist. The scroll row is restored, then a pending
     * auto-play runs when the service is stopped, or paused on a different list; a service playing
     * anything is left alone.
     */
    private void createPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_audio150225;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no specific track and no auto-play request there is nothing to start, and
                // autoPlayFirst stays as it is.
                if (!autoPlayFirst) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Plays row i: sets the playlist index, takes the item from the adapter, which needs
     * recyclerView to be set, hands the playlist to the service and starts it with the index.
     * Nothing is sent when the adapter has no item there or no service is bound.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(i);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio150225.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", i);

            startService(intent);
            // Nulled so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // Not yet connected: binds with the same play intent, and onServiceConnected refreshes
            // the UI when the binding arrives.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for ringtones; then SetRingtoneService receives the item, folder and type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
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
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must not pass anything else.
     */
    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(id);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        boolean status = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            status = false;
        }
        return status;
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected decodes. A null item gets
     * no info entry but may still get the sound entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching the Wi-Fi-only toast in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id; item id -1 and unknown
     * groups go to the superclass, and every handled group returns true even when its guards did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean modify = false;
        Intent intent = null;
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // onPrepareDialog for id 3 starts the metadata fetch for trackInfoItem, so
                        // the field must be set before this call.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // On API 23 and later the write-settings grant must come first through the
                    // system screen; earlier versions go straight to the storage-permission step.
                    if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
                        requestSoundPermission(1, itemId);
                    }
                    else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
                        requestSoundPermission(2, itemId);
                    }
                    else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
                        requestSoundPermission(3, itemId);
                    }
                    else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String info = describeNowPlaying(audioItem);
                            if (info.length() == 0) {
                                // An item with no usable text shares the app name instead.
                                info = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Fresh request codes from IdGenerator make each PendingIntent distinct,
                        // so an earlier download's play intent is not replaced.
                        int reqCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        // This play intent carries the row, player type, playlist id, manager
                        // prefix, optional title and a pending load intent, so playback can start
                        // after the download without this activity.
                        Intent playIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX", Audio150225_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
                        }
                        Intent pl = Audio150225_PlaylistManager.createLoadIntent(this, "Audio150225_playlist.json");
                        playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pl, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly; otherwise the cache
                            // service is started with a DOWNLOAD action carrying the same
                            // auto-play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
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
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Download without playing; when bound, downloadIfAbsent is used.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadIfAbsent(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Restart: for the current track the service seeks to 0 and the cached size is
                    // reset; for any other row only the cached size is reset, and only with a
                    // bound cache service. The list redraws when anything changed.
                    boolean playableNow = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (playableNow) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        modify = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        modify = true;
                    }
                    if (modify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Delete goes through a DELETE start intent when the cache service is not
                        // bound.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Write-settings step: after confirmation it opens the system screen for this package with
     * request code 50, and onActivityResult continues with the storage step using the stored pair.
     */
    private void requestSettingsPermission(final int categoryId, final int soundType) {
        pendingCategoryId = categoryId;
        pendingSoundType = soundType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingCategoryId = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingCategoryId = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * The request code is the category from requestSoundPermission; a grant runs setAsSound with
     * the stored track index. The pending pair is cleared in every case, including other codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingCategoryId = -1;
        pendingSoundType = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Brings the service's playlist in line with a newly loaded copy of this activity's playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list, the checks are skipped and the new list is installed directly
        // below.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.verifyState();
                // When the service's list matches our previous copy the index search is skipped
                // and only the state is carried; when it matches neither copy, the service plays
                // another list and is left untouched.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // A stale index is recovered from the playing item, first by item and then by
                    // URI; a track that moved from row 2 to row 5 in the reloaded list gets index
                    // 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Used on Stopped; the lookup is repeated because onStop clears seekBar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The share item is shown as an action with an icon, or removed. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, with repeat off
     * as the default entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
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
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(Audio150225.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // The scroll row is saved before expanding, since the new list replaces the
                // adapter's data.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise handled stays false
                // and the superclass gets the item.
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

            case R.id.share:
            {
                String text = "";
                Intent intent = null;
                // Share text prefers the service's now-playing text, unless it is the placeholder,
                // plus the URL of a remote item; otherwise it uses describeNowPlaying on our
                // current row, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio150225.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
        // -1 means the swatch gave no colour, and the bar background stays as it is; the vibrant
        // colour goes to applyThemeColors, where -1 means use the toolbar theme.
        if (defaultColor != -1) {
            swatchColor = defaultColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

    private void applyThemeColors(int defaultColor) {
        // With -1 and no toolbar theme, primaryColor keeps its previous value.
        if (defaultColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            primaryColor = defaultColor;
        }

        // The secondary tint defaults to the primary and is derived from it when a toolbar theme
        // exists.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Saves an expandable list unless the manager is busy with it, cancels the cache sync, unbinds
     * both services, unregisters the receivers and drops view references that onStart and
     * refreshPlaybackUi look up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not race with the
        // manager's own write.
        if (playlistExpandable && !Audio150225_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also when only a bind request is pending releases a connection that has not
        // reported yet.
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

        trackTitleView = null;
        seekBar = null;

        // The blink restarts from onServiceConnected when the screen starts again while paused.
        resetTimeBlink();

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * For an expandable list, the manager's status decides the next step: EXPANDED expands again,
     * SAVED reloads a file no older than one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio150225_PlaylistManager.getStatus(this);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio and cache services and registers the three local receivers; each step is
     * guarded by its flag or null check, so repeated starts do not double them. onStop reverses
     * all of them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Binding with a START intent and BIND_AUTO_CREATE creates the service if needed
            // without sending a play command.
            Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, this, AudioService.class);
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the blank or current state at once; the connection callback refreshes again when
        // the service arrives.
        refreshPlaybackUi();
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows a confirmation naming the sound type, defaulting to ringtone, or the error message
     * sent by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     * STATE_CHANGED updates buttons, time, blink and title; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean attached = isPlayingThisPlaylist();
            if (!attached) {
                return;
            }

            if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name, so the service must always
                // send a valid state.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // Stopped blanks the title unless the placeholder is already showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing calls refreshPlaybackUi, which sets the bar maximum and restarts
                        // position polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; new text that arrives while the service is
                // stopped blanks the title instead, unless the placeholder is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Needs the time view; before it has been looked up, the blink is left running.
     */
    private void resetTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED install the manager's list, keep the
     * saved modes, sync the service and rebuild the view; NOT_LOADED starts an expand; an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the service's list is compared with the
                // previous copy: an empty service, or one on our old list, receives the new list.
                boolean startPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio150225_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    createPlaylistView();
                    updateModeIndicators();
                    // A loaded list is saved back, which refreshes the file the next onRestart may
                    // read.
                    savePlaylist();
                    if (startPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio150225_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    createPlaylistView();
                    updateModeIndicators();
                    if (startPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no list to give.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on an unknown status name.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Reconciles cache records with files on disk and with current playback on a background
     * thread, copying playlist and audio service first. A pinned item whose file is missing, or any
     * pinned item while caching is disabled, loses its pin. A DOWNLOADED item is pinned if its
     * file exists and otherwise reset to NONE. Queued items are requested again when downloads are
     * enabled. PLAYING or STREAMING marks on rows other than the service's current item become
     * STOPPED, and the current item is marked STREAMING, PLAYING or PAUSED. Without a service only
     * the pin and download checks run. The result says whether the list must redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the connection before execute; doInBackground reads its fields off the main
         * thread.
         */
        Audio150225 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needNotify = false;
            // Playlist and service are copied into locals at the start, so a later change to the
            // fields does not affect this run.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                boolean cached = CacheSettings.isCacheEnabled();
                boolean queued = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(current);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // A null file, from disabled caching or a missing file name,
                                    // counts as missing, so the pin is removed.
                                    File file = activity.cacheService != null && cached && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.cacheService.getItemPath(cacheItem.fileName)) : null;
                                    if (file == null || !file.exists()) {
                                        activity.cacheService.setItemPinned(url, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File file = activity.cacheService != null && cached && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.cacheService.getItemPath(cacheItem.fileName)) : null;
                                    if (file != null && file.exists()) {
                                        activity.cacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    needNotify = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark survives only on the service's
                                    // current item, and only while the service plays this list.
                                    if (!playing || !sameItem) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        needNotify = true;
                                    }
                                }
                            }
                            if (playing) {
                                if (sameItem) {
                                    if (audioService.isPlaying()) {
                                        activity.cacheService.setItemState(url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        needNotify = true;
                                    } else if (audioService.isPaused()) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                        needNotify = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    File file = activity.cacheService != null && cached && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.cacheService.getItemPath(cacheItem.fileName)) : null;
                                    if (file != null && file.exists()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(url, false);
                                    needNotify = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File file = activity.cacheService != null && cached && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.cacheService.getItemPath(cacheItem.fileName)) : null;
                                    if (file != null && file.exists()) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
            }
            return needNotify;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needNotify = (Boolean) result;
            // A cancelled task leaves the list alone, since onStop may already have run.
            if (!isCancelled() && needNotify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info-dialog fields, the fetch-in-progress item, the last failed stream URL,
     * spinner and refresh flags, expandability and title text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // Scroll position is read from the live view only while the dialog is showing;
                // otherwise the last stored value is saved.
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh spinner
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Playlist management
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Track name / status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll row on every pause, so it survives even if onStop never runs.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished metadata fetch and drops the service reference; unbinding itself
        // happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen started with code 50. If the grant is now present,
        // or the API is older than 23, the stored pair continues into the storage-permission step;
        // otherwise it is cleared.
        if (requestCode == 50) {
            boolean needPrompt = false;
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.System.canWrite(this)) {
                    needPrompt = true;
                }
            }
            if (!needPrompt) {
                if (pendingCategoryId != -1 && pendingSoundType != -1) {
                    requestSoundPermission(pendingCategoryId, pendingSoundType);
                }
            }
            else {
                pendingCategoryId = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio150225_activity_title);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the control bar and list, restores the dialog and title state, reads the
        // auto-play row, and chooses the playlist source. When the manager is idle, an expandable
        // list is loaded from file, and a plain one is built straight from the resources; when the
        // manager is busy, its broadcast delivers the list later.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio150225_activity_title);

        ViewStub audioStub = (ViewStub)findViewById(R.id.music_controls);
        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own view id.
            audioStub.setInflatedId(View.NO_ID);
            View stubView = audioStub.inflate();
            if (stubView == null) {
                audioStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; a missing view would throw here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeId(this);
        }
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = trackInfoItem != null;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Audio150225_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio150225_track_types, R.array.Audio150225_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed when the info dialog was showing or a fetch was under
                // way, otherwise one day (86400000 ms).
                long maxAge = wasShowingTrackInfo || wasGettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio150225/playlist_23";
                expander = expander.withResources(this, R.array.Audio150225_track_files, R.array.Audio150225_track_titles, R.array.Audio150225_track_descriptions, R.array.Audio150225_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                createPlaylistView();
            }
        }
        else {
            // Restored state already holds expandability; a fresh start while the manager is busy
            // works it out from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio150225_track_types, R.array.Audio150225_track_files);
            }
            if (Audio150225_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Lets the volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until the swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean status = false;
        return status;
    }

    /**
     * Id 2 is the track-info dialog, whose OK button and cancel clear showingTrackInfo; id 3 is an
     * indeterminate progress dialog, and cancelling it stops the fetch task and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Only a running task is cancelled; with no task, the dialog closes and
                        // the fields stay.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 each section (artist, album, year, stream stats, description) shows heading, rule
     * and text when its string is non-empty and hides all three otherwise. For id 3 it starts the
     * fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title falls back to the "no title" string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll happens after layout, when the text has its
                            // height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem itemUsedForInfo = trackInfoItem;
            if (itemUsedForInfo != null) {
                // Live streams fetch stream metadata unless this URL last failed; a failed URL
                // opens the dialog with empty info instead.
                if (itemUsedForInfo.source.isLive()) {
                    if (isNewHtml(itemUsedForInfo.uri)) {
                        trackInfoItem = itemUsedForInfo;
                        StreamMetadataListener listener = new StreamMetadataListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // A null result records the URL as failed, so the next request for
                                // it skips the fetch.
                                if (info == null) {
                                    trackInfoItem = null;
                                    lastBadHtml = itemUsedForInfo.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showToast(Audio150225.this.getString(R.string.shoutcast_no_metadata));
                                            }
                                        });
                                    }
                                }
                                else {
                                    showTrackInfo(itemUsedForInfo, info);
                                }
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(itemUsedForInfo.uri);
                        return;
                    }
                    showTrackInfo(itemUsedForInfo, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = itemUsedForInfo;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(FileInfo i) {
                        // Metadata is passed as title, album, artist, year, and a null FileInfo
                        // becomes a null array that shows the failure toast.
                        handleFileMetadataResult(itemUsedForInfo.uri, i == null ? null : new String[]{i.title, i.album, i.artist, i.year});
                    }
                    
                    public void handleFileMetadataResult(String url, final String[] valueList) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (valueList == null) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(Audio150225.this.getString(R.string.track_info_failed));
                                    }
                                });
                            }
                        }
                        else if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    String title = valueList.length > 0 ? valueList[0] : null;
                                    // An empty title from the file falls back to the playlist
                                    // item's title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : itemUsedForInfo.title;
                                    trackInfoAlbum = valueList.length > 1 && valueList[1] != null ? valueList[1] : "";
                                    trackInfoArtist = valueList.length > 2 && valueList[2] != null ? valueList[2] : "";
                                    trackInfoYear = valueList.length > 3 && valueList[3] != null ? valueList[3] : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = itemUsedForInfo.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the app's assets, other URIs go to
                // FileMetadataTask.
                if (itemUsedForInfo.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String path = itemUsedForInfo.uri;
                        // The path is prefixed with the playlist folder, or "Audio150225" when
                        // there is no playlist, unless the folder is empty; folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        String folder = (playlist != null) ? playlist.folder : "Audio150225";
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        task.execute(fd);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showToast(Audio150225.this.getString(R.string.error_unable_to_open_file, itemUsedForInfo.uri, Audio150225.this.getString(R.string.error_reason_file_not_found)));
                                }
                            });
                        }
                    }
                    return;
                }
                FileMetadataTask task = new FileMetadataTask(listener);
                trackInfoTask = task;
                task.execute(itemUsedForInfo.uri);
                return;
            }
            // With no item to fetch, the progress dialog closes with a failure toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        showToast(Audio150225.this.getString(R.string.track_info_failed));
                    }
                });
            }
        }
    }

    /**
     * Pause is shown only while the service is playing this screen's list, and play otherwise, so
     * exactly one of the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            if (!isPlayingThisPlaylist()) {
                playing = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
