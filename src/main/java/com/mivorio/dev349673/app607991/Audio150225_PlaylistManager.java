/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast sent through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in the status field and in SharedPreferences, so the static helpers can read
 * progress from any Context. A successful load stores the playlist in the static currentPlaylist.
 * Expand and save then read it, and expand replaces it with the built playlist and can chain a
 * save. Cancel intents are acted on in onStartCommand, which runs on the main thread, by setting a
 * flag and cancelling the active loader or expander.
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
 * An {@link IntentService} that loads, expands and saves playlists serially on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audio150225_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate; every broadcast goes through it, so receivers must register with the
     * local manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance while the process lives; receivers read it
     * through getCurrentPlaylist after a loaded or expanded broadcast.
     */
    private static Playlist currentPlaylist = null;
    private static final String packagePrefix = "com.mivorio.dev349673.app607991.Audio150225.PlaylistManager.";
    // intent extras use a shorter prefix than actions and broadcasts
    private static final String extraPrefix = "com.mivorio.dev349673.app607991.PlaylistManager.";
    private static final String ACTION_LOAD = packagePrefix + "action.LOAD";
    private static final String ACTION_EXPAND = packagePrefix + "action.EXPAND";
    private static final String ACTION_SAVE = packagePrefix + "action.SAVE";
    private final static String ACTION_CANCEL  = packagePrefix + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = packagePrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = packagePrefix + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = packagePrefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    /**
     * Same as packagePrefix without its trailing dot; the status is stored under this preferences
     * file.
     */
    private final static String PREFS_NAME = packagePrefix.substring(0, packagePrefix.length() - 1);
    private final static String KEY_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; broadcastError copies its name into the error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save; the main thread reads it to cancel the running load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Audio150225_PlaylistManager() {
        super("Audio150225_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, because during a save it holds the
        // save operation. Otherwise a pending or running loader is marked CANCELLED. The expander
        // is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // try to stop the loader if it is still running
            if (loader != null) {
                if (loader.isPending()
                    || (loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.isPending())
                || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

            final String action = intent.getAction();
        // Handled here rather than in onHandleIntent, because queued intents run serially and a
        // cancel placed behind a long load would only be seen after that load finished.
        if (Audio150225_PlaylistManager.ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // Every intent, cancel included, is still passed on and queued; onHandleIntent has no
        // branch for ACTION_CANCEL, so the queued cancel does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
	static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio150225_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the age check in loadPlaylist, because staleness requires
        // maxAgeMillisecs > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled or failed, the file is
     * stale, missing or unreadable. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, but sets
     * nothing on cancel or failure, so the status stays LOADING in those cases.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        boolean done = false;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
            // Taken before the load, so the age is measured from when loading started.
            long millisecsNow = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            // if the load is cancelled, the loader status may be CANCELLED or FAILED
            if ((loader.isCancelled()) || (loader.hasFailed())) {
                done = true;
                playlist = null;
            }

            if (!done) {
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms earlier gives an age
                // above the limit, so the result is STALE. A negative age, meaning a timestamp in
                // the future, also counts as stale.
                long playlistAge = millisecsNow - loader.timestamp;
                done = (maxAgeMillisecs > 0)
                        && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs));
                if (!done) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh load notifies AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (done) {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none has been stored. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        if ((settings != null) && (settings.contains(KEY_STATUS))) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist value) {
        currentPlaylist=value;
    }

    /**
     * Reads the persisted value rather than the instance field, so other components can call it
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static String getPackagePrefix() { return packagePrefix; }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // default to MAX_AGE = 1 day
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlistToBroadcast = null;
                // A null name yields an error broadcast without a filename extra; an empty name is
                // included as it is.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlistToBroadcast = loadPlaylist(filename, maxAgeMillisecs);
                    // && binds tighter than ||, so this reads: the cancelled flag, or a cancelled
                    // loader, or a cancelled expander. The expander may be left over from an
                    // earlier expand request.
                    if (cancelled || (loader != null) && (loader.isCancelled()) || (
                            (expander != null) && (expander.isCancelled()))) {
                        // a cancel request overrides a successful load
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlistToBroadcast != null) {
                            if (playlistToBroadcast != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlistToBroadcast;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent
                                        .putExtra(EXTRA_PLAYLIST_ID, playlistToBroadcast.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING after a failed load.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist savedPlaylist = null;
                String parentPlaylistID = null;
                Playlist playlistToBroadcast = null;
                // A local snapshot, so a later reassignment of the static field does not change
                // which playlist is expanded.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    parentPlaylistID = loadedPlaylist.id;
                    Resources res;
                    // Each resource ID defaults to 0 when its extra is absent; the caller must
                    // supply valid string-array IDs for all four.
                    final int TitlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int DescriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TrackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int FilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final String FileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null FileName passes the empty check. savePlaylist then rejects it, so the
                    // result is ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(FileName)) && (intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false)));
                    // A cancel that arrives before expansion starts returns early and leaves
                    // currentPlaylist unchanged.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            res = getResources();
                            if (res != null) {
                                // The expander copies the parent's metadata. expand takes the
                                // arrays in the order files, titles, descriptions, track types,
                                // and build produces the new playlist.
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    expander.description = loadedPlaylist.description;
                                    expander.album = loadedPlaylist.album;
                                    expander.author = loadedPlaylist.author;
                                    expander.artwork = loadedPlaylist.artwork;
                                    savedPlaylist = expander.expand(res.getStringArray(FilesResID), res.getStringArray(TitlesResID), res.getStringArray(DescriptionsResID), res.getStringArray(TrackTypesResID)).build();
                                }
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion is
                    // reported in place of the result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistID);
                    } else {
                        if (savedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the parent playlist, not the expanded one.
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            playlistToBroadcast = savedPlaylist;

                            if (playlistToBroadcast != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the current playlist with the expanded one, so a later
                                // ACTION_SAVE writes the expanded version.
                                currentPlaylist = playlistToBroadcast;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToBroadcast.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            // The save runs on the same worker thread before the next queued
                            // intent, moving the status from EXPANDED to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(savedPlaylist, FileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, parentPlaylistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at this moment; with no playlist, savePlaylist reports
                // ERROR_SAVING.
                final Playlist loadedPlaylist = getCurrentPlaylist();
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success returns early, while invalid
     * arguments or an IOException fall through to the error status and broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field; onDestroy skips cancelling it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // Keeps the in-memory status and the persisted status in step; broadcastError reads the
        // field, so callers set the status before broadcasting.
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the following broadcast goes out, and a receiver calling getStatus sees
                // it.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, adding the filename and playlist ID extras only when they are
     * non-null.
     */
    private void broadcastError(String filename, String parentPlaylistID) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (parentPlaylistID != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, parentPlaylistID);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The only success broadcast for saving; it carries the filename that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }
}
