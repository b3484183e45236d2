/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. A load intent reads
 * a playlist file and checks its age. An expand intent builds a new playlist from the shared
 * current playlist and four string-array resources, then may save it, and a save intent writes the
 * current playlist to a file. Each step records a status in a field and in shared preferences
 * through setStatus, so the static query methods can read it from other components, and outcomes
 * go out as local broadcasts. A cancel intent is acted on in onStartCommand on the main thread,
 * setting flags that the worker checks once loading or expanding returns.
 */
package com.mivorio.dev349673.app607991;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading,
 * expanding and saving requests on a separate handler thread.
 * <p/>
 * Progress and errors are reported through local broadcasts and a status kept
 * in shared preferences, without blocking the UI.
 */
public class Audio145356_PlaylistManager extends IntentService {

    /**
     * Only the load and cancel actions are public; the save and expand actions are private, so
     * only this class can name them.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Error broadcasts carry the current status name in EXTRA_STATUS, so one action covers every
     * failure kind.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
    /**
     * Name of the preferences file that holds the status string under the PREF_STATUS key.
     */
    private static final String PREFS = "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared by every service instance and by the static accessors; load and
     * expand replace it, while expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, so it always refers to the most recent store operation;
     * onDestroy and onStartCommand cancel through it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio145356_PlaylistManager() {
        super(Audio145356_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio145356_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
        return intent;
    }

    /**
     * Returns null on a stale, cancelled, failed or missing file and on I/O errors, leaving the
     * reason in status. The time is read before the load, and age is that time minus the stored
     * timestamp. For example, with maxAgeMillis 86400000 and a timestamp one hour earlier, the age
     * is 3600000 and the playlist is accepted. A timestamp later than now gives a negative age and
     * counts as stale.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        try {
            if (playlistStore != null) {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // When the loader reports cancelled or failed, no status is set here, so it stays
                // LOADING as set by onHandleIntent.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so the result holds even when no service instance is running;
     * with no preferences or no stored key it is UNKNOWN. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The returned string is the common prefix of every ACTION_ and BROADCAST_ constant, but not
     * of the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise SAVING is set before writing, and onDestroy checks for
     * it to avoid cancelling a save in progress.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistLoader(playlist);
        try {
            if (playlistStore != null) {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcasts from this instance, and the preference feeds the static
     * getStatus; both are updated together so they agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null, and then its extra is simply left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last value set until the next
     * setStatus, even after the service is gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, and every broadcast helper depends on it being set
        // before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is left alone while saving so a partial write is not cut off; a running or
        // pending loader is marked CANCELLED and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore
                .isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets a starting status first, and every exit ends with a final status plus one
     * broadcast, or a save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
                    86400000L);
            // A null or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loadPlaylist returns, through the service flag or the
            // store's own state; it wins over a non-null result.
            if (cancelled || (playlistStore != null && playlistStore
                    .isCancelled()) || (playlistExpander != null && playlistExpander
                    .isCancelled())) {
                // Loading was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // This is reached when loadPlaylist returned null without cancellation, so
                // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the loader itself failed.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing and is passed on
                // unchanged to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the save flag set, savePlaylist later
                // reports ERROR_SAVING for it.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title and copies
                        // its author, description, artwork and link, so the expanded playlist
                        // keeps that metadata.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.link = playlist.link;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel from onStartCommand that arrived while expand was running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the playlist read at the start of this branch
                    // before currentPlaylist is replaced by the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Saving changes the status from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
            } else {
                // Expanding needs a playlist already loaded or set through setCurrentPlaylist;
                // without one, the error broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag cancellation while the worker is busy. The
        // cancel intent is still queued by super, and onHandleIntent ignores it. Nothing resets
        // cancelled, so any later load or expand handled by this same instance takes the cancelled
        // branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag that we should stop expanding or loading the playlist as
            // soon as possible
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
