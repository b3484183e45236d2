/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step records its state through setStatus, which
 * keeps it both in a volatile field and in SharedPreferences, so the static getStatus and isX
 * helpers can read it from any context, even after the service has stopped. The static
 * currentPlaylist is shared state: a successful load or expand replaces it, and the expand and
 * save jobs read it. A cancel request arrives through onStartCommand on the main thread and stops
 * the running loader or expander, and onHandleIntent checks for cancellation once each job
 * returns.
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

public class Audio150214_PlaylistManager extends IntentService {
    /**
     * Actions and extras use different prefixes, so receivers must match these exact strings
     * rather than building them from one base.
     */
    private static final String ACTION_BASE = "com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.";
    private static final String EXTRA_BASE  = "com.mivorio.dev349673.app607991.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by ACTION_CANCEL on the main thread and read on the worker thread. Once it is true,
     * it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, and kept in a field so onStartCommand and onDestroy can stop
     * it from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private static final String PREFS_TAG = "com.mivorio.dev349673.app607991.Audio150214.PlaylistManager";
    /**
     * Holds the most recent setStatus value. The broadcast methods copy it into EXTRA_STATUS, so
     * the status must be set before a broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives service instances and is visible to callers through the accessors.
     * broadcastPlaylist and broadcastExpandedPlaylist replace it, and the expand and save jobs
     * read it.
     */
    private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionBase() {
		return ACTION_BASE;
	}

    /**
     * Reads the persisted status, not the instance field, so any component can ask without a
     * service instance. Returns UNKNOWN if nothing has been written yet. valueOf throws if the
     * stored string is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
    /**
     * commit() writes synchronously, so the new status is stored before the broadcast that usually
     * follows it is sent.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    public Audio150214_PlaylistManager() {
		super("Audio150214_PlaylistManager");
	}
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
    	// A loader is marked cancelled only when no save is in progress, so a save that is still
    	// running is not flagged as cancelled. A running or pending expander is always cancelled.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
        }
    	super.onDestroy();
   	}
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent handles queued
            // intents one at a time and could not reach a job that is already running. The intent
            // is still passed to super, but onHandleIntent has no branch for it.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	// stop any loop, attempt to cancel any running load/expand threads
            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	// Stopping the service also runs onDestroy's cancellation checks.
            	stopSelf();
            }
	    }
        return super.onStartCommand(intent, flags, startId);
    }
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio150214_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, while an intent without
		// this extra gets the 24 hour default.
		return i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
	}
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms is used when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // A null or empty name is reported as ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority even if a playlist was loaded, and that playlist
                    // is then never published to currentPlaylist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylist(playlist, filename);
                    }
                    else {
                    	// A null result covers STALE, NOT_FOUND and ERROR_LOADING. The status in
                    	// the broadcast tells receivers which one it was.
                    	broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	
            	// get to work!
                setStatus(PlaylistStatus.EXPANDING);

                // get the playlist and its id
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The playlist is read into a local once, because broadcastExpandedPlaylist
                    // replaces currentPlaylist later in this same branch.
                    String playlistId = playlist.id;
                    // The resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras must be supplied.
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename keeps the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? 
                    		false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                    Playlist expandedPlaylist = null;
                
                    // if it has been cancelled, report it and leave the expanded playlist null
                    if (cancelled) {
                    	expandedPlaylist = null;
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                    	// get the resources for the given resource ids
                        final Resources resources = getResources();
                        if (resources != null) {
                        	// create a playlist expander from the current playlist
                        	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                            	// get all string resources for expanding
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                            
                                // copy over a few parts of the playlist
                                
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                
                            
                                // The arguments go in the order files, titles, descriptions,
                                // trackTypes, which differs from the order they were fetched in.
                                expandedPlaylist = playlistExpander.expand(
                                	files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // if got cancelled, just report change of state and lets go
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                	
                		// AudioService is told about the playlist as it was before expansion,
                		// before the broadcast makes the expanded one current.
                		AudioService.onPlaylistExpanded(playlist);

                    	// continue to broadcast
                    	broadcastExpandedPlaylist(expandedPlaylist);
                	
                        if (saveAfterExpanding) {
                        	// Runs synchronously on this worker thread, so the status moves on
                        	// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    } 
                    else if (!cancelled) {
                    	// error occurred
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                }
                else {
                	// no playlist to expand
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	
                setStatus(PlaylistStatus.SAVING);
                
                // get the filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever is current. If there is none, savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
		// one more safety check
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		// Set again here because the expand path calls this method after setting EXPANDED.
    		setStatus(PlaylistStatus.SAVING);
    		
    		// The loader wraps the playlist and replaces the field, so onDestroy sees a SAVING
    		// status and leaves it running.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader != null) {
                try {
                	playlistLoader.save(this, filename);
                	
                	// if it does not fail, report and exit
                	setStatus(PlaylistStatus.SAVED);
                	broadcastSaved(filename);
                	// Returns early so that only a failure reaches the error reporting below. A
                	// rejected argument or an IOException both end in ERROR_SAVING.
                	return;
                } 
                catch (IOException e) {
                	e.printStackTrace();
                }
   			}
        }
    	
    	// at this point, whatever we issued ends as error
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	private void broadcastPlaylistNotLoaded(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // This copies whatever status the caller set just before the call.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Unlike the other broadcasts, this one carries no status extra.
	    intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastExpandedPlaylist(final Playlist expandedPlaylist) {
	    if (expandedPlaylist != null) {
		    Intent intent = new Intent();
		    intent.setAction(ACTION_PLAYLIST_EXPANDED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // This assignment is what makes the expanded playlist current for later expand and
		    // save jobs.
		    currentPlaylist = expandedPlaylist;
		    intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
	    }
	}
	
	private void broadcastPlaylist(final Playlist playlist, final String filename) {
	    if (playlist != null) {
		    Intent intent = new Intent();
		    intent.setAction(ACTION_PLAYLIST_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
		    intent.putExtra(EXTRA_FILENAME, filename);
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
	    }
	}
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		// Stored before load runs so that onStartCommand can cancel it while it is reading.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
	        try {
	        	// The time is taken before load, so the time spent reading does not count toward
	        	// the playlist's age.
	        	long nowMillis = System.currentTimeMillis();
	        	playlistLoader.load(this, filename);
	        	if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	        		// leave playlist as null
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	} 
	        	else {
	        		// Example: with a maxAgeMillis of 86,400,000 and a timestamp 90,000,000 ms
	        		// before nowMillis, the age goes over the limit, the status is STALE and null
	        		// is returned. A timestamp in the future gives a negative age and is also
	        		// STALE.
	        		long ageMillis = nowMillis - playlistLoader.timestamp;
	        		if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
	               		setStatus(PlaylistStatus.STALE);
	        		}
	        		else {
		            	// getPlaylist is only called for fresh data, and AudioService is told
		            	// about it before the loaded broadcast is sent.
		            	playlist = playlistLoader.getPlaylist(this);
		               	setStatus(PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(playlist);
	        		}
	        	}
	        }
	        catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	        }
       	}
		return playlist;
	}
}
