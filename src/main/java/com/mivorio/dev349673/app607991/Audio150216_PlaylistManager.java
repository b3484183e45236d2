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
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can reach work that is already running.
 * The status is stored in SharedPreferences so the static queries can read it from any context.
 */
public class Audio150216_PlaylistManager extends IntentService {	
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.broadcast.";
	
	/**
	 * Action names for external use when requesting the PlaylistManager to do something
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev349673.app607991.Audio150216.PlaylistManager.";

	/**
	 * Prefix shared by the extras of all actions and broadcasts
	 */
	private static final String PACKAGE_ACTIONS = "com.mivorio.dev349673.app607991.PlaylistManager";

	/**
	 * Action parameters for loading
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String EXTRA_FILENAME = PACKAGE_ACTIONS + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_ACTIONS + ".extra.MAX_AGE_MILLISECS";
	
	/**
	 * Action parameters for expanding
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = PACKAGE_ACTIONS + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_ACTIONS + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_ACTIONS + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_ACTIONS + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_ACTIONS + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Action parameters for saving
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Action for cancelling whatever the PlaylistManager is doing
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Action parameters returned by broadcasts
	 */
	private static final String EXTRA_STATUS = PACKAGE_ACTIONS + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_ACTIONS + ".extra.PLAYLIST_ID";
	
	/**
     * Named SharedPreferences used for storing state
     */
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev349673.app607991.Audio150216.PlaylistManager"; 

    /**
     * SharedPreferences key used for storing the PlaylistManager's status
     */
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS"; 

    /**
     * Broadcasted actions
     */
	/**
     * Use the following category for broadcasts
     */
	private static final String INTENT_CATEGORY = Intent.CATEGORY_DEFAULT;

    /**
     * Action broadcast when a Playlist has been successfully loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    
    /**
     * Action broadcast when a Playlist has not been loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /**
     * Action broadcast when a Playlist has been successfully saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Action broadcast when a Playlist has been successfully expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * Action broadcast when an error occurs
     */
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
    /**
     * Static so the playlist outlives each service instance, which stops once its queue is empty.
     * Load and expand success replace it, and so does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    
	/**
     * Creates an intent that loads the given playlist file whatever its age.
     * @param context the context the intent is created for
     * @param filename the playlist file to load
     * @return the load intent
     */
	static Intent newLoadIntent(Context context, String filename){
		Intent newIntent = new Intent(ACTION_LOAD, null, context, Audio150216_PlaylistManager.class);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist. The 86400000 ms (24 h) default in
		// onHandleIntent applies only when this extra is absent.
		newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return newIntent;
	}
	
	/**
	 * Loads the playlist file unless it is older than maxAgePlaylist (no limit if not positive).
	 */
	private Playlist loadPlaylist(String fromFilename, long maxAgePlaylist){
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null){
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, fromFilename);
		        // A cancelled loader changes no status here, so the status stays LOADING and the
		        // playlist comes back null. A failed loader stores ERROR_LOADING.
		        if(!loader.isCancelled() && !loader.hasFailed()){
		        	// This value is in milliseconds. A timestamp in the future makes it negative,
		        	// which counts as stale. With a 24 h limit, a file saved 90000000 ms ago is
		        	// STALE and nothing is returned.
		        	long have_secs = now - loader.timestamp;
		        	if(maxAgePlaylist <= 0 || (have_secs >= 0 && have_secs <= maxAgePlaylist)){
	    				playlist = loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				
	 	               	AudioService.onPlaylistLoaded(playlist);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
		        } else if(!loader.isCancelled()){
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
			} catch (FileNotFoundException e) {
				// A missing file is not sent as an error. The caller sends NOT_LOADED with status
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * A convenience method to get the last saved playlist status
     * @param context a context to use to operate on preferences
     * @return the last saved playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context){
    	PlaylistStatus pl_status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if(pref != null){
        	if(pref.contains(PLAYLIST_MANAGER_STATUS)){
        		String pl_status_name = pref.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
        		// valueOf throws IllegalArgumentException if the stored name matches no
        		// PlaylistStatus constant.
        		pl_status = PlaylistStatus.valueOf(pl_status_name);
        	}
    	}

    	return(pl_status);
    }
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename){
    	// A null or empty filename, or no current playlist, fails at once. A null filename is left
    	// out of the error broadcast.
    	if(playlist == null || filename == null || "".equals(filename)){
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	// onDestroy checks for SAVING so that it does not cancel a save that is in progress.
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	if(loader != null){
    		try {
    			loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}
    	}
    }
    
    private void setStatus(PlaylistStatus newStatus){
    	status = newStatus;
    	// commit() writes synchronously, so a getStatus call made right after this sees the new
    	// value. All callers run on the worker thread.
    	putStatus(PLAYLIST_MANAGER_STATUS, status);
    }
    
    private void broadcastSaved(String filename){
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED)
				.addCategory(INTENT_CATEGORY)
				.putExtra(EXTRA_FILENAME, filename);

		
		broadcaster.sendBroadcast(intent);
    }
	private void putStatus(String key, PlaylistStatus pl_status){
    	final SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if(pref != null){
    		SharedPreferences.Editor e = pref.edit();
    		if(e != null){
    			e.putString(key, pl_status.name());
    			e.commit();
    		}
    	}
	}
    
    private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR)
				.addCategory(INTENT_CATEGORY)
				.putExtra(EXTRA_STATUS, status.name());

		if(filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Get the currently loaded playlist
     * @return the currently loaded playlist
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Get whether the Playlist Manager is expanding a playlist
	 * @param context a context that can be used to lookup playlist manager status 
	 * @return true if the last saved status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Get whether the Playlist Manager is loading or expanding the playlist
	 * @param context a context that can be used to lookup playlist manager status
	 * @return true if the last saved status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus pl_status = getStatus(context);
		return (pl_status == PlaylistStatus.LOADING) 
				|| (pl_status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get whether the Playlist Manager is saving or expanding the playlist
	 * @param context a context that can be used to lookup playlist manager status
	 * @return true if the last saved status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus pl_status = getStatus(context);
		return (pl_status == PlaylistStatus.SAVING || pl_status == PlaylistStatus.EXPANDING);
	}

	public Audio150216_PlaylistManager() {
		super("Audio150216_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	
        broadcaster = LocalBroadcastManager.getInstance(this);    	
    }
	
    @Override
    public void onDestroy() {
        // A running save is allowed to finish. Only loads and expansions are marked cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
        	expander.cancel();
       
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // set status
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if(filename == null || "".equals(filename)){
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		
            		broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAge);
                
                // on cancel
                // -> set status
                // -> send error broadcast
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	
                	broadcastError(filename, null);
                	return;
                }
                
                if(playlist == null){
					// EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING, including when the
					// loader reported an error without throwing.
					Intent error_intent = new Intent();
					error_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
							.addCategory(INTENT_CATEGORY)
							.putExtra(EXTRA_STATUS, status.name())
							.putExtra(EXTRA_FILENAME, filename);
	
					broadcaster.sendBroadcast(error_intent);
					return;
                }
                
                // success
                // -> send success broadcast                
                if(playlist != null){
					Intent success_intent = new Intent();
					success_intent.setAction(BROADCAST_PLAYLIST_LOADED)
							.addCategory(INTENT_CATEGORY);
					
					// Replaced before the success intent goes out, so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					
					success_intent.putExtra(EXTRA_FILENAME, filename);
					success_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
					broadcaster.sendBroadcast(success_intent);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // set status
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist original = currentPlaylist;
                String playlistId = null; 
                
        		if(original != null){
        			playlistId = original.id;
        			
            		// A missing resource id extra defaults to 0, and getStringArray(0) throws
            		// Resources.NotFoundException.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		boolean saveAfter = false;
            		// A null filename passes this check, so saveAfter can be true. savePlaylist
            		// then stores ERROR_SAVING after EXPANDED has been broadcast.
            		if(!"".equals(filename)){
            			saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		}
                    
                    Playlist playlist = null;
                
                    if(cancelled){
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	
	                	broadcastError(null, playlistId);
	                	return;
                    } else if(original != null){
                    	Resources res = getResources();
                    	
                    	if (res != null) {
	                        // The new expander keeps the original id and title and copies author,
	                        // description, image and link below.
	                        expander = new Playlist.PlaylistExpander(original.id, original.title);
	                        if(expander != null){
		                        String[] files = res.getStringArray(filesResId);
		                        String[] titles = res.getStringArray(titlesResId);
		                        String[] descriptions = res.getStringArray(descriptionsResId);
		                        String[] trackTypes = res.getStringArray(trackTypesResId);
		                        
		                        expander.author = original.author;
		                        expander.description = original.description;
		                        expander.artwork = original.artwork;
		                        expander.link = original.link;
		                        
		                        playlist = expander
		                                            .expand(files, titles, descriptions, trackTypes)
		                                            .build();
	                        }
                    	}
                    }
                    
                    // on cancel
                    // -> set status
                    // -> send error broadcast
                    if(expander != null && expander.isCancelled()){
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	
	                	broadcastError(null, playlistId);
	                	return;
                    }
                    
                    if(playlist == null){
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	
	                	broadcastError(null, playlistId);
	                	return;
                    }
                    
                    // success -> set status and broadcast
                    if(playlist != null){
                        setStatus(PlaylistStatus.EXPANDED);             
                        
                        AudioService.onPlaylistExpanded(original);
            
	                    // broadcast success_intent
						Intent success_intent = new Intent();
						success_intent.setAction(BROADCAST_PLAYLIST_EXPANDED)
								.addCategory(INTENT_CATEGORY);
						
						// Replaced before the success intent and before the optional save, which
						// writes this same expanded playlist.
						currentPlaylist = playlist;
						success_intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		
						// send success intent
						broadcaster.sendBroadcast(success_intent);
						
						// save the playlist
						if(saveAfter){
	        				// The save sets SAVING and then SAVED or ERROR_SAVING, so the stored
	        				// status no longer reads EXPANDED.
	        				savePlaylist(playlist, filename);
						}
                    }
        		} else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	
	            	broadcastError(null, playlistId);
	            	return;
        		}
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again, or ERROR_SAVING when there is no playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING); 

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
               	// The flag is never reset on this instance, so any later request handled by it
               	// reports as cancelled.
               	cancelled = true;
               	
               	if (loader != null){
            	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   		
               	}
               	if (expander != null){
               		expander.cancel();
               	}

               	// stopSelf without a start id stops the service even if other intents are still
               	// queued.
               	stopSelf();
            }
        }

	    // The super call still queues CANCEL for onHandleIntent, where it does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
}
