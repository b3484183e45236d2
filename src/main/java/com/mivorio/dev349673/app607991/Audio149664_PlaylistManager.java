/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports the outcomes as local broadcasts. Each step records a PlaylistStatus in a volatile
 * field and also in SharedPreferences, so other components can query progress through readStatus
 * and the is* helpers without binding to the service. A successful load or expand replaces the
 * static shared playlist, and later expand and save requests read that playlist as their input, so
 * an expand needs an earlier load or a setSharedPlaylist call. Cancel requests are handled on the
 * main thread in onStartCommand, which flags the active loader and expander; the worker checks
 * those flags after loading and after expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Audio149664_PlaylistManager extends IntentService {

    /**
     * Namespace for the request actions and the public broadcast actions, and what getActionPrefix
     * returns; the extra keys below use EXTRA_PREFIX, which is a different string.
     */
    private static final String PREFIX =
    		"com.mivorio.dev349673.app607991.Audio149664.PlaylistManager.";
    
    private static final String ACTION_PREFIX = PREFIX + "action.";

    /**
     * Request actions handled by onHandleIntent; CANCEL does nothing there and takes effect in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    private static final String EXTRA_PREFIX = 
    		"com.mivorio.dev349673.app607991.PlaylistManager.extra.";

    private static final String EXTRA_FILES_RES_ID = 
    		EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    		EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = 
    		EXTRA_PREFIX + "FILENAME";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Maximum playlist age in milliseconds; loadPlaylist skips the age check when this is 0 or
     * less, and a LOAD intent without this extra gets 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String EXTRA_PLAYLIST_ID = 
    		EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    
    /**
     * Broadcast actions sent through LocalBroadcastManager: LOADED carries filename and playlist
     * id, NOT_LOADED carries status and filename, EXPANDED carries the id, SAVED carries the
     * filename, and ERROR carries the status plus an optional filename and id.
     */
    public static final String ACTION_PLAYLIST_LOADED =
    		PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED =
    		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String ACTION_PLAYLIST_EXPANDED = 
    		PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED =
    		PREFIX + "broadcast.PLAYLIST_SAVED";
    
    public static final String ACTION_ERROR =
    		PREFIX + "broadcast.ERROR";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * SharedPreferences file and key under which setStatus stores the status name, so readStatus
     * can read it from any ContextWrapper.
     */
    private static final String PREF_NAME =
    		"com.mivorio.dev349673.app607991.Audio149664.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Hold the loader and expander of the current request so that onStartCommand and onDestroy can
	 * cancel them from the main thread; cancelled is set by a CANCEL request and is not cleared
	 * anywhere in this class.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; it is set by a successful load or expand
	 * or by setSharedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;

    public Audio149664_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio149664_PlaylistManager");
    }

    /**
     * Builds a LOAD request for startService; the max age of 0 makes loadPlaylist accept a
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audio149664_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the load is cancelled or fails, the playlist is
     * too old (STALE), the file is missing (NOT_FOUND) or reading throws (ERROR_LOADING). On
     * success it sets FRESH and notifies AudioService. The caller tells these cases apart through
     * status and the loader's flags.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)  {
    	
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		
		try {
			// The time is taken before loading starts, so the age is measured from the start of
			// the request and the time spent reading is not counted.
			long currentTimeMs = System.currentTimeMillis();
			loader.load(this, filename);
			
			// Status is left at LOADING here; onHandleIntent then reports CANCELLED_LOADING, or
			// NOT_LOADED with status LOADING when the loader failed.
			if (loader.isCancelled() || loader.hasFailed())  {
				return playlist;
			}
			
			long playlistAge = currentTimeMs - loader.timestamp;
			// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the start,
			// the age exceeds the limit and the result is STALE; a negative age, meaning a
			// timestamp after the start, is also STALE.
			if (maxAgeMillis > 0) {
				if (playlistAge < 0 || playlistAge > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}

			playlist = loader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);

		}
		catch (FileNotFoundException fnfEx) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

    /**
     * Returns UNKNOWN when there are no preferences or no stored key; otherwise the stored name is
     * mapped back with valueOf, which matches the status.name() string that putStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
        if (pref == null) {
        	return status;
        }
    	if (pref.contains(PREF_STATUS)) {
    		String statusName = pref.getString(PREF_STATUS, 
    				PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	
    	return status;
    }

    public static String getActionPrefix() {
    	return PREFIX;
    }
    
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }
    
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }
    
    /**
     * EXPANDING counts as both loading and saving below, so a caller that checks either helper
     * treats an expand as busy.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING 
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING 
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * putStatus commits synchronously, so a readStatus call from another component sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	putStatus(PREF_STATUS, status);
    }
    
    private void broadcastSaved(String filename) {
    	
    	Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);

    }
    
    /**
     * The status comes from the field, so callers must call setStatus before this, as every call
     * site in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
    	
    	Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// Always include status
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
		localBroadcastManager.sendBroadcast(intent);

    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it moves
     * from SAVING to SAVED and sends the saved broadcast, or to ERROR_SAVING on IOException.
     * Replacing loader lets a CANCEL reach the save, while onDestroy leaves the loader alone as
     * long as status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if (playlist == null 
    			|| filename == null 
    			|| "".equals(filename)) {

    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    			
    	setStatus(PlaylistStatus.SAVING);

    	loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
    	try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
	private void putStatus(String key, PlaylistStatus status) {
		
		SharedPreferences pref = getSharedPreferences(PREF_NAME, 0);
		if (pref == null) {
			return;
		}
		
		SharedPreferences.Editor prefEditor = pref.edit();
		if (prefEditor == null) {
			return;
		}
		
		prefEditor.putString(key, status.name());
		prefEditor.commit();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
		// field being set.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked cancelled only when no save is in progress; a pending or running
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
    	// Cancel loading
        if (status != PlaylistStatus.SAVING 
        		&& loader != null 
        		&& (loader.isPending() || loader.isRunning())) {
        	
            loader.state = 
            		Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // Cancel expanding
        if (builder != null 
        		&& (builder.isPending() || builder.isRunning())) {
        	
            builder.cancel();
        }
		
		super.onDestroy();
	}
	
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param inputIntent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent inputIntent) {
        // A null intent, possible when the service is restarted, is ignored.
        if (inputIntent != null) {
            final String action = inputIntent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so a missing filename produces
            	// LOADING followed by ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = inputIntent.getStringExtra(
                		EXTRA_FILENAME);
                // createLoadIntent always puts 0; the 24-hour default applies only to intents
                // built elsewhere.
                long maxAge = inputIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		86400000L);

                if (filename == null  || "".equals(filename)) {
                	
                	setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                	return;
                }
                
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, because a CANCEL can arrive on
                // the main thread while it runs; a cancelled expander left over from an earlier
                // request on this instance also ends the load as cancelled.
                if (cancelled  || (loader != null && loader.isCancelled())
                		|| (builder != null && builder.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
                	return;
                }
                
                // The shared playlist is replaced before the broadcast is sent, so a receiver that
                // calls getSharedPlaylist gets the new playlist.
                if (loadedPlaylist != null) {

                	if (loadedPlaylist != null) {

                		// Update broadcast
                    	Intent intent = new Intent();
                    	intent.setAction(ACTION_PLAYLIST_LOADED);
                    	intent.addCategory(Intent.CATEGORY_DEFAULT);

                    	// Update shared playlist
                        sharedPlaylist = loadedPlaylist;
                        
                    	intent.putExtra(EXTRA_FILENAME, filename);
                    	intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                		localBroadcastManager.sendBroadcast(intent);
                    	
                	}
                	
                } else {

                	// The status carried here explains the failure, for example STALE, NOT_FOUND
                	// or ERROR_LOADING, or LOADING when the loader reported a failure.
                	Intent intent = new Intent();
                	intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                	intent.addCategory(Intent.CATEGORY_DEFAULT);
                	intent.putExtra(EXTRA_STATUS, status.name());
                	intent.putExtra(EXTRA_FILENAME, filename);
            		localBroadcastManager.sendBroadcast(intent);
                }
                	
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
                final int filesResId = inputIntent.getIntExtra(
                		EXTRA_FILES_RES_ID, 0);
                final int titlesResId = inputIntent.getIntExtra(
                		EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = inputIntent.getIntExtra(
                		EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = inputIntent.getIntExtra(
                		EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = inputIntent.getStringExtra(
                		EXTRA_FILENAME);
                // An empty filename forces saveAfter to false; a null filename still reads the
                // extra, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfter = "".equals(filename) ? false
                		: inputIntent.getBooleanExtra(
                				EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // EXPAND works on the playlist stored by an earlier load or by setSharedPlaylist;
                // with none stored, it ends as ERROR_EXPANDING.
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                	
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
                	return;
                }
                
                // The id is kept so that the cancel and error broadcasts below can report which
                // playlist was involved.
                String playlistId = playlist.id;
                
            	Playlist expandedPlaylist = null;
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				return;
            	} else if (playlist != null) {
	            	
	            	Resources resources = getResources();
	                if (resources != null) {
	
	                    //set same id as skeleton
	                    builder = new Playlist.PlaylistExpander(playlist.id, 
	                    		playlist.title);
	                    if (builder != null) {
	                        String[] audioSources = 
	                        		resources.getStringArray(filesResId);
	                        String[] audioTitles =
	                        		resources.getStringArray(titlesResId);
	                        String[] audioDescriptions =
	                        		resources.getStringArray(descriptionsResId);
	                        String[] audioTrackTypes =
	                        		resources.getStringArray(trackTypesResId);
	                        builder.description = playlist.description;
	                        builder.artwork = playlist.artwork;
	                        builder.author = playlist.author;
	                        builder.link = playlist.link;
	                        expandedPlaylist = 
	                        		builder.expand(audioSources, 
	                                audioTitles, audioDescriptions,
	                                audioTrackTypes).build();
	                    }
	                }
	        	}
            	
                // A cancelled expansion reports CANCELLED_EXPANDING even when expand returned a
                // playlist.
                if (builder != null && builder.isCancelled()) {
                	
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
                	return;
                }
                
                if (expandedPlaylist != null) {
                	
                	// AudioService gets the playlist that was expanded, and this happens before
                	// the shared playlist is replaced with the expanded one.
                	setStatus(PlaylistStatus.EXPANDED);

                	AudioService.onPlaylistExpanded(playlist);
                	
                	if (expandedPlaylist != null) {
                		
                    	// Update broadcast
                    	Intent intent = new Intent();
                    	intent.setAction(ACTION_PLAYLIST_EXPANDED);
                    	intent.addCategory(Intent.CATEGORY_DEFAULT);

                    	// Update shared playlist
                        sharedPlaylist = expandedPlaylist;
                        
                    	intent.putExtra(EXTRA_PLAYLIST_ID, 
                    			expandedPlaylist.id);
                		localBroadcastManager.sendBroadcast(intent);
                		
                	}
                    
                    // Saving runs on the same worker thread after the EXPANDED broadcast, so
                    // receivers see EXPANDED before SAVED or ERROR.
                    if (saveAfter) {
                    	savePlaylist(expandedPlaylist, filename);
                    }
                
                } else {
                	
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
                }
                
            }  else if (ACTION_SAVE.equals(action)) {
            	
            	// Saves the current shared playlist; a null playlist or a missing filename ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(sharedPlaylist, 
            			inputIntent.getStringExtra(EXTRA_FILENAME));
				
            } else if  (ACTION_CANCEL.equals(action)) {
            	
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the request the
     * worker is processing now. The CANCEL intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent inputIntent, int flags, int startId) {
    	
        if (inputIntent != null) {
            final String action = inputIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
                if (loader != null) {
                	loader.state = 
                			Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (builder != null) {
                	builder.cancel();
                }

            	// Asks the service to stop; onDestroy then repeats the cancellation of any loader
            	// or expander that is still active.
            	stopSelf();
            }
        }
        return super.onStartCommand(inputIntent, flags, startId);
    }
}
