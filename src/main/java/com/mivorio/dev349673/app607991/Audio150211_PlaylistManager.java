/*
 * Runs playlist work on the IntentService worker thread. It loads a playlist from a named file,
 * expands the current playlist from four string-array resources, and saves a playlist to a file.
 * Each step records a PlaylistStatus in private SharedPreferences, where the static readStatus and
 * is-helpers read it from other components, and reports the result as a local broadcast. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which expand and save requests then
 * work on, so an expand needs a prior load or setCurrentPlaylist. Cancel requests are handled on
 * the main thread in onStartCommand, which sets flags that the worker checks after a load or an
 * expand.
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
 * IntentService handles queued intents one at a time on one worker thread, while onStartCommand
 * and onDestroy run on the main thread, so the fields shared between them are volatile.
 */
public class Audio150211_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file that holds the status; getPreferencesName returns it
     * with a trailing dot appended.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager";

    /**
     * readStatus parses this value with valueOf, so only PlaylistStatus constant names may be
     * stored under it.
     */
    private static final String STATUS_KEY = "STATUS";

    // Actions this IntentService can perform, e.g. ACTION_LOAD_PLAYLIST
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.action.LOAD";

    
    /**
     * Expand reads four resource ids from extras and, when the filename is not empty, an optional
     * save flag.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.action.SAVE";
    /**
     * Cancel is acted on in onStartCommand; the intent is still queued afterwards, but
     * onHandleIntent has no branch for it.
     */
    private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.action.CANCEL";
    
    // Broadcasts sent to receivers, e.g. BROADCAST_PLAYLIST_LOADED
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load returns no playlist; its status extra holds the persisted status at that
     * moment, such as STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev349673.app607991.Audio150211.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 turns off the age check in loadPlaylist, because only positive limits are
     * compared.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the persisted status; setStatus keeps the two in step, and broadcasts read
     * this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and loader of the current job are kept in fields so that a cancel or onDestroy
     * on the main thread can reach them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel request and checked by the load and expand branches once their step has
     * finished.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so the playlist outlives a single service instance and can be set or read without
     * one.
     */
    private static Playlist currentPlaylist;
    
    public Audio150211_PlaylistManager()
    {
        super("Audio150211_PlaylistManager");
    }

    /**
     * Sets a max age of 0, so a load started through this intent accepts the file whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio150211_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    
    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null)
		{
	        if (preferences.contains(STATUS_KEY))
	        {
	            String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()); 
	            status = PlaylistStatus.valueOf(statusName);	
			}
		}
        return status;
    }

    public static String getPreferencesName() { return PREFERENCES_NAME + "."; }

    static void setCurrentPlaylist(Playlist playlist) 
    {
    	currentPlaylist = playlist;
    }
       
    /**
     * Fails when the playlist is null, the filename is null or empty, or the loader throws
     * IOException; each failure ends in ERROR_SAVING plus an error broadcast carrying the filename
     * and no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving = true;

        if ((playlist != null) && ((filename != null) && !"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later onDestroy sees this save loader; it leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
				{
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    errorSaving = false;
                }
				catch (IOException e) { e.printStackTrace(); }
            }
        }
        if (errorSaving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates memory first and then writes the status to preferences.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so once the worker moves on, readStatus in other components
     * sees the new status.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null)
		{
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null)
			{
	           	editor.putString(key, status.name());        	
	            editor.commit();
	        }
		}
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets receivers tell which step failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
		// Every broadcast uses this manager, which is available once onCreate has run and before
		// any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
    static Playlist getCurrentPlaylist() 
    { 
    	return currentPlaylist; 
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) 
    { 
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) 
    { 
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) 
    { 
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; a running or pending load is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isRunning() || loader.isPending())
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();    	
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Each action sets a status first, so observers see LOADING, EXPANDING or SAVING before
        // the work begins.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms;
                // createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist itself sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Check for cancellation
                    boolean errorOrCancelled = (cancelled || 
												(((loader != null) && loader.isCancelled()) || 
												 ((expander != null) && expander.isCancelled())));
                    // Cancellation replaces whatever status loadPlaylist set; the expander may be
                    // left over from an earlier expand on this instance.
                    if (errorOrCancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load.
                            currentPlaylist = playlist;
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(bintent);
                        }
                    }
                    else
                    {
                        // If the loader reported failure without throwing, no status was set after
                        // LOADING, so that is the status this broadcast carries.
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(bintent);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    boolean saveExpandedPlaylist = false;
                    Playlist expandedPlaylist = null;

                    // All four ids are needed: getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, including the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving; a null one still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check for cancellation
                    boolean cancelledExpanding = cancelled;
                    if (cancelledExpanding)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before expand runs, so a cancel that arrives
                            // meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
							{
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                
                                
                                
                                

                                expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel during expand discards any result.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced by the expanded one just after.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null)
                        {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(bintent);
                        }
                        // Saving goes through savePlaylist, so the last persisted status becomes
                        // SAVED or ERROR_SAVING, not EXPANDED.
                        if (saveExpandedPlaylist)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Reached when no playlist has been loaded or set yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running job at once instead of waiting behind it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                cancelled = true;
                if (loader != null)
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file loads, was not cancelled or failed, and is fresh enough; each
     * outcome sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
        if (loader != null)
		{
			try
			{
                // The time is taken before the load, so time spent loading does not count toward
                // the age.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    long delta = currentMillis - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms earlier,
                    // delta exceeds the limit and the result is STALE; a timestamp in the future
                    // (negative delta) is also STALE.
                    if ((maxAgeMillis > 0) && ((delta < 0) || (delta > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
					{
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e)
			{
	            e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
}
