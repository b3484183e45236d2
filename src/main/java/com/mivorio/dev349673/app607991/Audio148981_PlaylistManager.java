/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a field
 * and to private SharedPreferences, so other components can poll it through getStatus and the is*
 * helpers. The loaded or expanded playlist lives in a static field that outlives the service
 * instance: expand builds on it and save writes it, so a load or setCurrentPlaylist must come
 * first. Cancel intents are acted on in onStartCommand, on the main thread, because onHandleIntent
 * would only reach them after the queued work had finished.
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

public class Audio148981_PlaylistManager extends IntentService {
    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Request actions; onHandleIntent does the work for LOAD, EXPAND and SAVE, while CANCEL takes
     * effect in onStartCommand.
     */
    private final static String ACTION_LOAD = "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by the request intents and the outgoing broadcasts.
     */
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILENAME = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_STATUS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Private preferences file holding the persisted status; saveStatus writes it and getStatus
     * reads it.
     */
    private final static String PREFS_NAME = "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager";
    private final static String STATUS_PREFS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist survives the service being destroyed once its queue empties; load
     * and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel work in
     * progress on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    public Audio148981_PlaylistManager() {
        super("Audio148981_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev349673.app607991.Audio148981.PlaylistManager.";
    }

	/**
	 * Returns UNKNOWN when nothing is stored; the stored string must be a PlaylistStatus name for
	 * valueOf to accept it, and setStatus only writes such names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(STATUS_PREFS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving as well, since an expand
	 * may end by saving.
	 */
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Max age 0 switches off the staleness check in loadPlaylist (it needs maxAge > 0), so a
     * stored playlist of any age is accepted; an intent without this extra gets the one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String playlist) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio148981_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlist);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread for every start request before it is queued, so a cancel acts at
	 * once on the loader, the expander and the flag; super still queues the cancel intent, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (null != loader) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
                if (null != expander) {
                    expander.cancel();
                }
       			stopSelf();
        	}
		}
		return super.onStartCommand(intent, flags, startId); 
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first, so isLoading is true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day, used when the request omits the extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (null != filename && !"".equals(filename)) {
            		final Playlist playlist = loadPlaylist(filename, maxAge);
            		// Any of the three cancel signals turns the result into CANCELLED_LOADING,
            		// even when a playlist was read.
            		if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())){
            			if (null != playlist) {
	            			if (playlist != null) {
		          				final Intent loadedIntent = new Intent();
		           				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		           				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
           				
                           		broadcastManager.sendBroadcast(loadedIntent);
	           				}
	            		}
	            		else {
	            			// Reached with no cancellation: loadPlaylist has already set STALE,
	            			// NOT_FOUND or ERROR_LOADING, and that status goes out in
	            			// EXTRA_STATUS.
	            			final Intent notLoadedIntent = new Intent();
	           				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	           				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	           				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	            			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                       	broadcastManager.sendBroadcast(notLoadedIntent);
	            		}
            		}
            		else {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			sendError(filename, null);
            		}
            	}
            	else {
            		// A null or empty filename is an error at once; a null name leaves the
            		// filename extra off the broadcast.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		sendError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	final Playlist basePlaylist = getCurrentPlaylist();
            	if (null != basePlaylist) {
                    final String basePlaylistId = basePlaylist.id;
					
    				// These ids default to 0, and getStringArray throws
    				// Resources.NotFoundException for an id that does not exist, so callers must
    				// pass all four.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving needs both the flag and a non-empty filename; a null filename still
    				// sets save, and savePlaylist then reports ERROR_SAVING.
    				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				
    				// A cancel that came in before expansion began stops here and reports the base
    				// playlist id.
    				if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, basePlaylist.id);
                        return;
					}
                    else if (null != basePlaylist ) {
                        Resources resources = getResources();
                        if (null != resources) {
        					// Assigned to the field before expanding, so a cancel arriving
        					// meanwhile can reach it.
        					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (null != expander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
        					
                                expander.title = basePlaylist.title;
                                expander.album = basePlaylist.album;
                                expander.author = basePlaylist.author;
                                
            					
                                // expand runs synchronously on the worker thread, so a cancel can
                                // only be seen through the expander's own state.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } 
                        }
                    }

                	// Cancellation is checked first, so a non-null result is thrown away when the
                	// expander was cancelled.
                	if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, basePlaylistId);
                    }
                	else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
    					// AudioService is told about the base playlist before the expanded one
    					// replaces it as current.
    					AudioService.onPlaylistExpanded(basePlaylist);
        				if (playlist != null) {
    	        			final Intent loadedIntent = new Intent();
    	       				loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	       				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	       				
                            setCurrentPlaylist(playlist);
    	        			
    						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		                            		
    		               	broadcastManager.sendBroadcast(loadedIntent);
    					}

                        // The save follows the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                        	savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, basePlaylistId);
                    }
				}
            	else {
            		// No current playlist to expand, so the error carries neither a filename nor a
            		// playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
       			// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
       			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and is fresh enough. Age is measured from
     * before the load began. Example: maxAge 86400000 and a timestamp 25 hours old give age
     * 90000000 > maxAge, so the status is STALE and the result is null. A timestamp in the future
     * gives a negative age, which also counts as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                long now = System.currentTimeMillis();
            
                loader.load(this, filename);
                // A cancelled loader returns null and leaves the status at LOADING; the caller
                // then sets CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp; 
        			if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
        			}
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    	// AudioService is notified here, before the caller sets the current
                    	// playlist and broadcasts.
                    	AudioService.onPlaylistLoaded(playlist);
        			}
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
    
	@Override
	public void onDestroy() {
		// The loader field is also used for saving, so a loader is left alone while the status is
		// SAVING.
		if (null != loader && status != PlaylistStatus.SAVING && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
		
		super.onDestroy();
	}

	/**
	 * Reuses the loader field with a loader that wraps the playlist. The only path to SAVED is a
	 * save that does not throw; bad arguments and IOException both end in ERROR_SAVING and an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
                e.printStackTrace();
            }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Updates the field and the preferences together; commit writes synchronously, so getStatus
	 * elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
		saveStatus(STATUS_PREFS_KEY, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void sendPlaylistSaved(final String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(Audio148981_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		savedIntent.putExtra(Audio148981_PlaylistManager.EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so callers must call setStatus before this; null
	 * arguments leave their extras off.
	 */
	private void sendError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio148981_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(Audio148981_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
			errorIntent.putExtra(Audio148981_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(Audio148981_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(errorIntent);
	}
}
