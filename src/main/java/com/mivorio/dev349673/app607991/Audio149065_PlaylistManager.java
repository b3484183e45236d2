/*
 * Runs playlist load, expand, save and cancel requests one intent at a time on the IntentService
 * worker thread, and reports each outcome to in-app receivers through local broadcasts.
 * onHandleIntent dispatches on the action to loadPlaylist, the expander or savePlaylist. Each step
 * records its progress through setStatus, which keeps the volatile status field and a
 * SharedPreferences copy in step so other components can query it with readStatus and the is...
 * helpers. A successful load or expand stores the static currentPlaylist, which later expand and
 * save requests read, so those requests depend on an earlier load, expand or setCurrentPlaylist.
 * Cancel requests are handled in onStartCommand on the main thread, so they can flag a loader or
 * expander while onHandleIntent is still busy with it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio149065_PlaylistManager extends IntentService {
    
    /**
     * Extra keys used both on request intents and on result broadcasts; error and not-loaded
     * broadcasts carry the status name under KEY_EXTRA_STATUS.
     */
    public static final String KEY_EXTRA_FILENAME = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
    public static final String KEY_EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
    public static final String KEY_EXTRA_STATUS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate; every result broadcast goes through it, so broadcasts stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name. It is volatile because onDestroy reads it on the main thread while the worker
     * thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or saver currently in use, kept in a field so onStartCommand and onDestroy can
     * set its state to CANCELLED from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * The expander of the latest expand request, cancelled from the main thread in the same way.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request in onStartCommand; checked after a load finishes and before an
     * expand starts.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.action.CANCEL";

    /**
     * All result actions, like the request actions, begin with the string returned by
     * getActionPrefix, so receivers can match on that prefix.
     */
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of the preferences file and key under which setStatus stores the status enum's name for
     * readStatus to read back.
     */
    public static final String KEY_PREFS_PLAYLIST_MANAGER = "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager";
    public static final String KEY_PREFS_STATUS = "STATUS";

    /**
     * Load requests fall back to one day (MS_PER_DAY) when this extra is absent; zero or a
     * negative value turns the age check off.
     */
    public static final String KEY_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Expand requests name four string-array resources by id; each id defaults to 0 when absent.
     */
    public static final String KEY_EXTRA_FILES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
    public static final String KEY_EXTRA_TITLES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
    public static final String KEY_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String KEY_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String KEY_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which still fits in int arithmetic before it is widened
     * to long.
     */
    private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; it is replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, and onHandleIntent dispatches the intent on
        // ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio149065_PlaylistManager.class);
        intent.putExtra(KEY_EXTRA_FILENAME, filename);
        intent.putExtra(KEY_EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }
    
    public Audio149065_PlaylistManager() {
        super("Audio149065_PlaylistManager");
    }

    /**
     * Returns null unless the file was read and is fresh. The status is left unchanged, still
     * LOADING from the caller, when the loader reports cancelled, and becomes ERROR_LOADING when
     * it reports failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load runs, so that a cancel arriving on the main thread can
        // mark this loader.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Captured before the read starts, so the file's age is measured from the moment
                // loading begins.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    // Example: a timestamp 10 hours before now gives 36,000,000 ms, which is
                    // within the one-day limit of 86,400,000, so the load is FRESH. A timestamp in
                    // the future gives a negative age, which counts as STALE unless the check is
                    // off.
                    long fileAge = (now - playlistFile.timestamp);
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only fresh playlists reach AudioService; a stale file is read but never
                        // handed on.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }                    
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, which gives a missing file
                // its own NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }  
        return playlist;
    }

    /**
     * Reads the persisted status, so callers do not need a reference to the running service;
     * returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                Audio149065_PlaylistManager.KEY_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio149065_PlaylistManager.KEY_PREFS_STATUS)) {
                String name = prefs.getString(Audio149065_PlaylistManager.KEY_PREFS_STATUS, 
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev349673.app607991.Audio149065.PlaylistManager.";
    }

    /**
     * Installs the playlist that a later expand or save request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. The early return on success ensures that only one of SAVED and ERROR_SAVING is
     * reported.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Also kept in playlistFile; onDestroy leaves it running while the status is SAVING,
            // so a save in progress is not cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    // FileNotFoundException extends IOException.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is written both to the field and to preferences. commit writes synchronously on
     * the worker thread, so readStatus callers elsewhere see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(KEY_PREFS_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(KEY_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                Audio149065_PlaylistManager.KEY_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The caller must set the status first, because the broadcast carries its current name; null
     * filename and id are left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(KEY_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is stopped by setting
        // its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled whatever the current status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param intent the value of intent
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each action first sets an in-progress status, so isLoadingOrExpanding and
            // isSavingOrExpanding report the work while it runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns the age check off; intents without the
                // extra get the one-day limit.
                long maxAgeMilliseconds = intent.getLongExtra(KEY_EXTRA_MAX_AGE_MILLISECS, MS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancellation is reported as CANCELLED_LOADING even when the loader had
                    // already finished, because it is tested before the playlist result.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(KEY_EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The playlist is null here because the file was stale, not found or
                        // failed to load, and loadPlaylist set the matching status.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells receivers why there is no playlist, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(KEY_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(KEY_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied into a local once, so a concurrent setCurrentPlaylist cannot swap the
                // source playlist during the expand.
                Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null) {
                    // Used as the playlist id in the failure broadcasts below, because the
                    // expanded playlist may not exist.
                    String type = playlistToBeExpanded.id;
                    final int filesResId = intent.getIntExtra(KEY_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(KEY_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(KEY_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(KEY_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                            KEY_EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expanding began skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    } else if (playlistToBeExpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlistToBeExpanded.id,
                                    playlistToBeExpanded.title);
                            if (playlistExpander != null) {
                                // Carry the playlist's own properties over to the expanded playlist.
                                playlistExpander.author = playlistToBeExpanded.author;
                                playlistExpander.artwork = playlistToBeExpanded.artwork;
                                playlistExpander.album = playlistToBeExpanded.album;
                                playlistExpander.description = playlistToBeExpanded.description;
                                // The four arrays are passed to expand in the order files, titles,
                                // descriptions, track types, and build produces the new playlist.
                                playlist = playlistExpander.expand(res.getStringArray(filesResId),
                                        res.getStringArray(titlesResId),
                                        res.getStringArray(descriptionsResId),
                                        res.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }
                    // A cancel during expansion wins over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, type);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist from before the expansion, not the
                        // newly built one.
                        AudioService.onPlaylistExpanded(playlistToBeExpanded);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs on the same worker thread, so the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, type);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and it saves whatever currentPlaylist
                // holds when this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(KEY_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before IntentService queues it, so a
        // cancel can reach work that is already running.
        String action = intent != null ? intent.getAction() : null;
        if (action != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The cancel intent is still passed to super below and queued; onHandleIntent does
            // nothing for it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
