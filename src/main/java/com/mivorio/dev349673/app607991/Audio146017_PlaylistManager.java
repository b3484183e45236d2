/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast. It also stores a status name in private
 * SharedPreferences so that other components can poll it through the static readers. A load reads
 * a saved playlist and checks its age. An expand builds a new playlist from four string-array
 * resources, reusing the current playlist's id and metadata, and can then save the result. A save
 * writes the current playlist. The static currentPlaylist is shared by all three jobs: successful
 * loads and expands replace it, and expands and saves read it. A cancel request is handled in
 * onStartCommand, which runs on the main thread while a job may be running. It flags the worker
 * and cancels any active loader or expander.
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

public class Audio146017_PlaylistManager extends IntentService {
  private static final String PrefsName = "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager";
	private static final String PrefsKey_Status = "STATUS";
  
	private static final String Action_Save = "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.action.SAVE";
	private static final String Action_Load = "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.action.LOAD";
	private static final String Action_Expand = "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.action.EXPAND";
	private static final String Action_Cancel = "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.action.CANCEL";
  private static final String Extra_Filename = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
  private static final String Extra_PlaylistId = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
  private static final String Extra_MaxAgeMillisecs = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String Extra_FilesResId = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
  private static final String Extra_TitlesResId = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
  private static final String Extra_DescriptionsResId = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String Extra_TrackTypesResId = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String Extra_Status = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
  private static final String Extra_SaveAfterExpanding = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  private static final String Broadcast_PlaylistLoaded = "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String Broadcast_PlaylistNotLoaded = "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String Broadcast_PlaylistExpanded = "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String Broadcast_PlaylistSaved = "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String Broadcast_Error = "com.mivorio.dev349673.app607991.Audio146017.PlaylistManager.broadcast.ERROR";
  
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) cancels these while
	 * onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, nothing shown clears it, so it stays true for the rest of this service instance
	 * and later queued jobs see it.
	 */
	private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private static Playlist currentPlaylist;
  
  /**
   * Mirrors the last value written by setStatus; broadcasts copy its name, so it must be set
   * before each broadcast call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio146017_PlaylistManager() {
    super("Audio146017_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
  	super.onCreate();
  	this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is checked here rather than in onHandleIntent because queued intents run one at a
    // time there, so a cancel would only be seen after the job it is meant to stop.
    if (intent != null) {
    	String intentAction = intent.getAction();
    	if (Action_Cancel.equals(intentAction)) {
  			this.cancelled = true;
    		if (this.store != null) {
    			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (this.expander != null) {
    			this.expander.cancel();
    		}
    		stopSelf();
    	}
    }
    
    // The cancel intent still goes to the base class and is queued, but it matches no branch in
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

	@Override
	public void onDestroy() {
		// A loader used for saving is left running so that a save in progress is not cut off when
		// the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isRunning() || this.store.isPending())) {
			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( this.expander != null && (this.expander.isRunning() || this.expander.isPending()) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
  protected void onHandleIntent(Intent intent) {
	  if (intent != null) {
      final String action = intent.getAction();
      if (Action_Load.equals(action)) {
      	this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(Extra_Filename);
        // Callers using createLoadIntent pass 0 instead, which turns the age check off in
        // loadPlaylist.
        final long maxAgeMillisecs = intent.getLongExtra(Extra_MaxAgeMillisecs, 86400000); // default is 24 hrs == 86,400,000 ms 
        if (filename == null || "".equals(filename)) {
        	this.setStatus(PlaylistStatus.ERROR_LOADING);
        	this.broadcastError(filename, null);
        } else {
	        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        // A load that returned null because the file was stale, missing or failed is still
	        // reported as "not loaded" rather than as an error, with the specific status in the
	        // broadcast's status extra.
	        if (!this.cancelled && (this.store == null || !this.store.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) { // If we weren't cancelled
	          if (playlist != null) { // If the playlist was loaded then broadcast a message that the playlist was loaded
	            this.broadcastPlaylistLoaded(filename, playlist);
	          } else { // If the playlist was not loaded then broadcast a message that the playlist was not loaded
	          	this.broadcastPlaylistNotLoaded(filename);
	          }
	        } else {
	        	// Cancellation wins over any playlist that was loaded, so receivers get an error
	        	// with the CANCELLED_LOADING status.
	        	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	this.broadcastError(filename, null);
	        }
        }
      }
      else if (Action_Expand.equals(action)) {
      	this.setStatus(PlaylistStatus.EXPANDING);
      	Playlist plylst = getCurrentPlaylist();
      	if (plylst != null) {
      		// Kept for the error broadcasts below, which report the id of the playlist that was
      		// being expanded.
      		String origPlaylistId = plylst.id;
	        // All four resource ids default to 0 when absent; Resources.getStringArray throws
	        // NotFoundException for an invalid id, so callers must supply all of them.
	        int dataRes = intent.getIntExtra(Extra_FilesResId, 0);
	        int titleRes = intent.getIntExtra(Extra_TitlesResId, 0);
	        int descRes = intent.getIntExtra(Extra_DescriptionsResId, 0);
	        int typeRes = intent.getIntExtra(Extra_TrackTypesResId, 0);
	        String filename = intent.getStringExtra(Extra_Filename);
	        // Only an empty filename turns saving off. A null filename with the flag set still
	        // reaches savePlaylist, which then reports ERROR_SAVING.
	        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Extra_SaveAfterExpanding, false); 
	        Playlist expandedPlaylist = null;
	        // Checked before any resource work so that a cancel that has already arrived skips the
	        // whole expansion.
	        if (this.cancelled) {
	        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	this.broadcastError(null, plylst.id);
	        	return;
	        } else if (plylst != null) {
		        Resources res = getResources();
		        if (res != null) {
			        this.expander = new Playlist.PlaylistExpander(plylst.id, plylst.title);
			        
			        if (this.expander != null) {
			          String[] files = res.getStringArray(dataRes);
			          String[] titles = res.getStringArray(titleRes);
			          String[] descriptions = res.getStringArray(descRes);
			          String[] types = res.getStringArray(typeRes);
			          
			          // The expander takes the id and title from its constructor; the remaining
			          // metadata is copied here so the expanded playlist keeps it.
			          this.expander.description = plylst.description;
			          this.expander.link = plylst.link;
			          this.expander.author = plylst.author;
			          this.expander.artwork = plylst.artwork;
			          Playlist.PlaylistExpander tmpExpander = this.expander.expand(files, titles, descriptions, types);
			          expandedPlaylist = tmpExpander.build();
			        }
		        }
	        }
        
	        // Cancellation is tested before the null result, so a cancelled expand is reported as
	        // CANCELLED_EXPANDING even when no playlist was built.
	        if (this.expander != null && this.expander.isCancelled()) {
	        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	this.broadcastError(null, origPlaylistId);
	        } else if (expandedPlaylist == null) {
	        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	this.broadcastError(null, origPlaylistId);
	        } else {
	        	this.setStatus(PlaylistStatus.EXPANDED);
	        	// AudioService is passed the playlist from before expansion; the expanded one
	        	// becomes current only when broadcastPlaylistExpanded runs next.
	        	AudioService.onPlaylistExpanded(plylst);
	        
		        if (expandedPlaylist != null) { // If the playlist was expanded then broadcast a message that the playlist was expanded
		          this.broadcastPlaylistExpanded(expandedPlaylist);
		        }
		        
		        if (saveAfterExpanding) {
		        	this.savePlaylist(expandedPlaylist, filename);
		        }
	        }
      	} else {
      		// No current playlist is set, so the error carries neither a filename nor a playlist
      		// id.
      		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
      		this.broadcastError(null, null);
      	}
      }
      else if (Action_Save.equals(action)) {
      	this.setStatus(PlaylistStatus.SAVING);
      	// Saves whatever playlist is current at the moment; a null here is reported as
      	// ERROR_SAVING by savePlaylist.
      	Playlist playlist1 = getCurrentPlaylist();
        String filename = intent.getStringExtra(Extra_Filename);
	        savePlaylist(playlist1, filename);
      }
    }
  }
  
  /**
   * Sets a maximum age of 0 so the loaded playlist is accepted however old its saved timestamp is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Action_Load, null, context, Audio146017_PlaylistManager.class);
    intent.putExtra(Extra_Filename, filename);
    intent.putExtra(Extra_MaxAgeMillisecs, (long)0);
    return intent;
  }
  
  /**
   * Prefix of the preference file name, for code that builds related keys outside this class.
   */
  public static String getPrefsKeyPrefix() {
    return PrefsName+".";
  }
  
  /**
   * Either identifier may be null and is then left out, so receivers must check for the extras
   * before using them.
   */
  private void broadcastError(String filename, String playlistId) {
  	Intent intent = new Intent();
  	intent.setAction(Broadcast_Error);
  	intent.addCategory(Intent.CATEGORY_DEFAULT); 
  	intent.putExtra(Extra_Status, status.name());
  	if (filename != null) {
  		intent.putExtra(Extra_Filename, filename);
  	}
  	if (playlistId != null) {
  		intent.putExtra(Extra_PlaylistId, playlistId);
  	}
  	this.broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistNotLoaded(String filename) {
    // If the playlist was not loaded then broadcast a message that the playlist was not loaded
    Intent intent = new Intent();
    intent.setAction(Broadcast_PlaylistNotLoaded);
    intent.addCategory(Intent.CATEGORY_DEFAULT); 
    intent.putExtra(Extra_Status, status.name());
    intent.putExtra(Extra_Filename, filename);
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Unlike the other broadcasts, this one carries no status extra.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(Broadcast_PlaylistSaved);
    intent.addCategory(Intent.CATEGORY_DEFAULT); 
    intent.putExtra(Extra_Filename, filename);
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(Broadcast_PlaylistExpanded);
    intent.addCategory(Intent.CATEGORY_DEFAULT); 
    // The static playlist is replaced before sending so that a receiver calling getCurrentPlaylist
    // sees the new one.
    currentPlaylist = playlist;
    intent.putExtra(Extra_PlaylistId, playlist.id);
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(Broadcast_PlaylistLoaded);
    intent.addCategory(Intent.CATEGORY_DEFAULT); 
    currentPlaylist = playlist; 
    intent.putExtra(Extra_Filename, filename);
    intent.putExtra(Extra_PlaylistId, playlist.id);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
  	return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
  	currentPlaylist = playlist;
  }

  /**
   * These read the persisted status, not the instance field, so they work from any ContextWrapper
   * without access to the running service.
   */
  static boolean isExpanding(ContextWrapper cwr) {
  	return readStatus(cwr) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper cwr) {
  	PlaylistStatus status = readStatus(cwr);
  	// EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
  	// with a save.
  	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper cwr) {
  	PlaylistStatus status = readStatus(cwr);
  	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus readStatus(ContextWrapper cwr) {
  	PlaylistStatus status = PlaylistStatus.UNKNOWN;
  	SharedPreferences sprefs = cwr.getSharedPreferences(PrefsName, MODE_PRIVATE);
  	if (sprefs != null && sprefs.contains(PrefsKey_Status)) {
  		// Enum.valueOf throws IllegalArgumentException if the stored string is not an exact
  		// constant name.
  		status = PlaylistStatus.valueOf(sprefs.getString(PrefsKey_Status, PlaylistStatus.UNKNOWN.name()));
  	}
  	return status;
  }

  /**
   * Writes both copies: the field feeds this instance's broadcasts and the preference feeds the
   * static readers.
   */
  private void setStatus(PlaylistStatus status1) {
  	this.status = status1;
  	this.putStatus(PrefsKey_Status, status1);
  }

  private void putStatus(String key, PlaylistStatus status1) {
  	SharedPreferences sprefs = getSharedPreferences(PrefsName, MODE_PRIVATE);
  	if (sprefs != null) {
  		SharedPreferences.Editor editor = sprefs.edit();
  		if (editor != null) {
  			editor.putString(key, status1.name());
  			// commit writes synchronously, so the new status is visible to readStatus as soon as
  			// setStatus returns, before the matching broadcast is sent.
  			editor.commit();
  		}
  	}
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
  	// Null and empty filenames are rejected before a loader is created, and the error broadcast
  	// carries the filename only when it is not null.
  	if (playlist == null || filename == null || "".equals(filename)) { 
  		this.setStatus(PlaylistStatus.ERROR_SAVING);
  		this.broadcastError(filename, null);
  	} else {
  		this.setStatus(PlaylistStatus.SAVING);
	  	// Assigning the loader to the shared field lets onStartCommand cancel it; onDestroy leaves
	  	// it running because the status is SAVING.
	  	this.store = new Playlist.PlaylistLoader(playlist);
	  	if (this.store == null) {
	  	} else {
	  		try {
			    this.store.save(this, filename);
			    setStatus(PlaylistStatus.SAVED);
			    broadcastPlaylistSaved(filename);
	  		} catch (IOException e) {
			    e.printStackTrace();
	  		  setStatus(PlaylistStatus.ERROR_SAVING);
			    broadcastError(filename, null);
			  }
	  	}
  	}
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    
    // A fresh loader per call, published in the shared field so that a cancel can mark it
    // CANCELLED while load runs.
    this.store = new Playlist.PlaylistLoader();
    if (this.store != null) {
      try {
        long loadStartTimeMillisecs = System.currentTimeMillis();
        
        this.store.load(this, filename);
        if (!this.store.isCancelled() && !this.store.hasFailed()) { // If we weren't cancelled and didn't encounter an error
          // The age of the saved copy at load time. For example, a saved timestamp of 1,000 and a
          // start of 5,000 give 4,000 ms. With a maximum of 3,000 the status becomes STALE and
          // null is returned.
          long playlistLoadDurationMillisecs = loadStartTimeMillisecs - this.store.timestamp;
          // A negative age, meaning a timestamp later than the load start, is also treated as
          // stale unless the age check is off.
          if (maxAgeMillisecs <= 0 || !(playlistLoadDurationMillisecs < 0 || playlistLoadDurationMillisecs > maxAgeMillisecs)) {
            playlist = this.store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
          	setStatus(PlaylistStatus.STALE);
          }
        } else if (this.store.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        status = PlaylistStatus.NOT_FOUND;
        setStatus(status);
      } catch (IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);
      }
    }
    
    return playlist;
  }
  
}
