/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on in onStartCommand on the main thread. The handlers record
 * each stage as a PlaylistStatus, both in the volatile field and in shared preferences, so other
 * components can poll it through readStatus and the is...() helpers. The static currentPlaylist is
 * the shared hand-off: a successful load sets it, expand reads it and replaces it with the
 * expanded copy, and save writes it out. Outcomes go out as local broadcasts that carry the
 * filename, the playlist id or the status name.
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
 * A background {@link android.app.IntentService} that loads, expands and saves a {@link Playlist}.
 * <p/>
 * Results are sent as local broadcasts through {@link LocalBroadcastManager}, and the
 * current {@link PlaylistStatus} is kept in shared preferences.
 */
public class Audio149106_PlaylistManager extends IntentService {

    // Actions this IntentService can perform

    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    /**
     * Every action is the package prefix plus a suffix, so an intent must use exactly these
     * strings to match in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    // Default maximum age of a saved playlist: one day
    private static final long DEFAULT_MILLISECS_SAVED_AGO = 24 * 60 * 60 * 1000L;

    /**
     * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are used both in incoming intents and in
     * the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Receivers must register with the LocalBroadcastManager instance for these actions, because
     * the service only sends through that manager.
     */
    public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The STATUS key in this preferences file holds PlaylistStatus.name(), and readStatus parses
     * it back with valueOf.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "com.mivorio.dev349673.app607991.Audio149106.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * This is static so a loaded playlist outlives a single intent and the service instance that
     * loaded it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and the cancel path must see the loader or
     * expander that is currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * broadcastError and the NOT_LOADED broadcast read this field, so setStatus has to be called
     * before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio149106_PlaylistManager() {
        super("Audio149106_PlaylistManager");
    }

    /**
     * The trailing dot lets the callers append suffixes such as "action.LOAD" directly.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev349673.app607991." + "Audio149106" + ".PlaylistManager.";
    }

    /**
     * Creates an intent that starts this service to load the {@link Playlist} saved in
     * {@code filename}, whatever its age (a maximum age of 0 disables the age check).
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly, so it starts only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio149106_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the {@link Playlist} saved in {@code filename}.
     * <p/>
     * If {@code maxAgeMilliSecs} is positive and the playlist was saved longer ago than that,
     * nothing is loaded and the status becomes {@link PlaylistStatus#STALE}. A missing file
     * gives {@link PlaylistStatus#NOT_FOUND}, a read error {@link PlaylistStatus#ERROR_LOADING}.
     *
     * @return the loaded playlist, or {@code null}
     * @see PlaylistStatus
     * @see #createLoadIntent(Context, String)
     */
    private Playlist loadPlaylist(
            String filename, long maxAgeMilliSecs) {
        // Each call replaces the shared loader so that a cancel or onDestroy reaches the loader
        // that is actually running.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The age is measured from the time of the request. Example: a file saved 2 hours
                // ago gives 7,200,000 ms, which is under the one-day default of 86,400,000, so the
                // playlist is loaded.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without a new status, which leaves
                // LOADING in place for onHandleIntent to act on.
                if (!loader.isCancelled() && !loader.hasFailed()) { // reasons for returning without finding playlist
                    long lastraised = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 &&
                            (lastraised < 0 || (lastraised > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent stores the playlist and
                    // sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnf_ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                ioex.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * This is static so callers can query the status with any ContextWrapper, without a reference
     * to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus thisStatus = readStatus(contextWrapper);
        if (thisStatus == PlaylistStatus.LOADING
                || thisStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Expanding counts here because a save may be chained after an expand in expandPlaylist.
        PlaylistStatus thisStatus = readStatus(contextWrapper);
        if (thisStatus == PlaylistStatus.SAVING
                || thisStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Saves {@code playlist} to {@code filename} and broadcasts
     * {@link #BROADCAST_PLAYLIST_SAVED}.
     * <p/>
     * If there is nothing to save or an error occurs while saving it broadcasts
     * {@link #BROADCAST_ERROR} with an {@link #EXTRA_STATUS} extra of
     * {@link PlaylistStatus#ERROR_SAVING}.
     *
     * @see PlaylistStatus
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename counts as nothing to save, and the error
        // broadcast then carries ERROR_SAVING because the status is set first.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is rebuilt around the given playlist for writing. onDestroy leaves it running
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * The field and the preferences are updated together. commit writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        writeStatus(STATUS, newstatus);
    }

    private void writeStatus(String key, PlaylistStatus newstatus) {
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, newstatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Expands the current {@code Playlist} with the files, titles, descriptions and track
     * types from the string array resources given in the intent, then broadcasts
     * {@link #BROADCAST_PLAYLIST_EXPANDED}. If the intent asks to save after expanding,
     * the expanded playlist is then saved to the intent's filename.
     * <p/>
     * If an error occurs while expanding it broadcasts {@link #BROADCAST_ERROR} with an {@link
     * #EXTRA_STATUS} extra of {@link PlaylistStatus#ERROR_EXPANDING}.
     *
     * @see PlaylistStatus
     */
    private void expandPlaylist(Intent intent) {

        // EXPANDING is set before any checks so that isExpanding and the combined helpers report
        // it while resources are read.
        setStatus(PlaylistStatus.EXPANDING);

        // A local snapshot keeps the expansion working on one playlist even if setCurrentPlaylist
        // replaces the static field meanwhile.
        final Playlist thisPlaylist = currentPlaylist;
        String PlaylistId = null;
        if (thisPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        PlaylistId = thisPlaylist.id;
        // A missing resource id defaults to 0, which getStringArray rejects with
        // Resources.NotFoundException.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test, because "".equals(null) is false. If
        // saving was requested, savePlaylist then reports ERROR_SAVING.
        boolean savePlaylist = (!"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist expandedPlaylist = null;
        // The cancelled flag is set by a CANCEL intent in onStartCommand.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, thisPlaylist.id);
            return;
        } else {

            Resources resources = getResources();
            if (thisPlaylist != null && resources != null) {
                expander = new Playlist.PlaylistExpander(
                        thisPlaylist.id, thisPlaylist.title
                );
                if (expander != null) {
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] types = null;

                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descripResId);
                    types = resources.getStringArray(typesResId);

                    // Playlist-level metadata is copied onto the expander so the built playlist
                    // keeps the source's author, artwork, album and genre.
                    expander.author = thisPlaylist.author;
                    expander.artwork = thisPlaylist.artwork;
                    expander.album = thisPlaylist.album;
                    expander.genre = thisPlaylist.genre;
                    expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                }
            }
        }

        // The expander can be cancelled from the main thread while expand runs, so the result is
        // discarded if cancellation was seen.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, PlaylistId);
            return;
        }

        if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the snapshot taken before expansion, and only afterwards is
            // currentPlaylist replaced.
            AudioService.onPlaylistExpanded(thisPlaylist);
            if (expandedPlaylist != null) {
                Intent out = new Intent();
                out.setAction(BROADCAST_PLAYLIST_EXPANDED);
                out.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast goes out, so receivers that
                // call getCurrentPlaylist get the expanded playlist.
                currentPlaylist = expandedPlaylist;
                out.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(out);
            }
            // Save to specified location if requested
            if (savePlaylist) {
                // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, PlaylistId);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent out = new Intent();
        out.setAction(BROADCAST_PLAYLIST_SAVED);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(out);
    }

    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * handle them being absent.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent out = new Intent();
        out.setAction(BROADCAST_ERROR);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            out.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null) {
            out.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        broadcastManager.sendBroadcast(out);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this manager, and IntentService calls onCreate before
        // it handles any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any running tasks
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            // A save that is in progress is left to finish. Any other running or pending load is
            // marked cancelled by writing its state directly.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent, while
                // createLoadIntent always supplies 0, which turns off the age check.
                final long intentMaxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MILLISECS_SAVED_AGO
                );

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, intentMaxAgeMillisecs);
                // Cancellation is checked after the load returns and takes precedence, replacing
                // any STALE, NOT_FOUND or FRESH status with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent out = new Intent();
                        out.setAction(BROADCAST_PLAYLIST_LOADED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast so receivers can fetch
                        // it at once.
                        currentPlaylist = playlist;
                        out.putExtra(EXTRA_FILENAME, filename);
                        out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(out);
                    }
                } else {
                    Intent out = new Intent();
                    out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    out.putExtra(EXTRA_STATUS, status.name());
                    out.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(out);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                expandPlaylist(intent);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING itself or replaces it with ERROR_SAVING, so this value
                // lasts only until that call.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work that is already running instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);    // calls onHandleIntent
    }
}
