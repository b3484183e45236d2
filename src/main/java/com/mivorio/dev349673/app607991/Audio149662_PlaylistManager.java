/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile field and in private shared preferences, so other code can check progress through
 * readStatus and the is... helpers without holding the service. A successful load or expand
 * replaces the static currentPlaylist, which expand reads as input and save writes out, so it must
 * be set by a load or setCurrentPlaylist first. Cancel requests are caught in onStartCommand on
 * the main thread, which sets flags the worker checks when a job returns.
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

public class Audio149662_PlaylistManager extends IntentService 
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set by a cancel request; the worker reads it after a load and before and after an expand.
	 */
	private volatile boolean					cancelled;
	/**
	 * Kept in step with the stored preference by setStatus; broadcastError reads this field, not
	 * the preference.
	 */
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager	broadcastManager;
	
	/**
	 * Extra keys used both in request intents and in the broadcasts sent back.
	 */
	private static final String	EXTRA_FILENAME					= "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_FILES_RES_ID				= "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID				= "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_STATUS					= "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
	private static final String	EXTRA_PLAYLIST_ID				= "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Request actions and broadcasts share this prefix; getActionPrefix exposes it so receivers
	 * can build matching filters.
	 */
	private static final String	ACTION_PREFIX = "com.mivorio.dev349673.app607991.Audio149662.PlaylistManager.";
	
	public static final String ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Drops the trailing dot, so the preferences file is named "...Audio149662.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	
	
	public Audio149662_PlaylistManager() 
	{
		super("Audio149662_PlaylistManager");
	}

	
	/**
	 * Sets max age to 0, which accepts a saved playlist of any age; without the extra,
	 * onHandleIntent uses a one-day default instead.
	 */
	static Intent newLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio149662_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load finished, did not fail and is young enough; otherwise
	 * it returns null with the reason in status. For example, with a max age of 86400000 and a
	 * timestamp 90000000 ms old, status becomes STALE and null is returned. A cancelled load
	 * leaves status unchanged; the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_millisecs)
	{
		Playlist newPlaylist = null;
		
		// Stored in the field before loading so a cancel request or onDestroy can reach it
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try 
			{
				// Taken before the load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// The age >= 0 test rejects a timestamp later than now whenever a positive max
					// age is given.
					long age = now - loader.timestamp;
					
					// a max age of zero or less accepts a saved playlist of any age
					if (max_age_millisecs <= 0
					||  (age >= 0 &&
						 age <= max_age_millisecs))
					{
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Because the value lives in preferences,
	 * it outlives the service instance.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	
	/**
	 * Static, so it is shared by every service instance and by callers in the same process.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the stored preference, not the field, so it works from any context.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}
	
	
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Obtained here so it is ready before the first onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is cancelled by setting its state directly; the expander is cancelled
			// whatever the status.
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null &&
			(expander.isRunning() || 
			 expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day (86400000 ms) limit.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
				
				String broadcast_action = null;
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist new_playlist = loadPlaylist(filename, max_age_millisecs);
				
					// Cancellation takes precedence over whatever loadPlaylist returned.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (new_playlist == null)
					{
						broadcast_action = BROADCAST_PLAYLIST_NOT_LOADED;
					}
					else
					{
						broadcast_action = BROADCAST_PLAYLIST_LOADED;
					}
					
					if (broadcast_action != null)
					{
						Intent load_intent = new Intent();
						load_intent.setAction(broadcast_action);
						load_intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Only a successful load replaces currentPlaylist; a not-loaded broadcast
						// carries the status name so receivers can tell why.
						if (broadcast_action.equals(BROADCAST_PLAYLIST_LOADED))
						{
							currentPlaylist = new_playlist;
						}
						else
						{
							load_intent.putExtra(EXTRA_STATUS, status.name());
						}
						
						load_intent.putExtra(EXTRA_FILENAME, filename);
						
						if (new_playlist != null)
						{
							load_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
						}
						
						broadcastManager.sendBroadcast(load_intent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the shared playlist so the rest of the job uses one object.
				Playlist existing_playlist = currentPlaylist;
				
				if (existing_playlist != null)
				{
					int files_res_id				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id			= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String manual_filename	= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save_after_expanding	= (!"".equals(manual_filename)
													   &&
													   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist new_playlist = null;
					
					final String existing_playlist_id = existing_playlist.id;
					
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the work entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existing_playlist.id);
						return;
					}
					else if (existing_playlist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// Stored in the field so a cancel request can stop it during expand.
							expander = new Playlist.PlaylistExpander(existing_playlist.id, existing_playlist.title);
							
							if (expander != null)
							{
								// Four parallel string arrays, one per resource id taken from the
								// intent.
								String[] files				= res.getStringArray(files_res_id);
								String[] titles				= res.getStringArray(titles_res_id);
								String[] descriptions		= res.getStringArray(descriptions_res_id);
								String[] track_types		= res.getStringArray(track_types_res_id);
								
								
								expander.title = existing_playlist.title;
								expander.description = existing_playlist.description;
								
								
								new_playlist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					
					// A cancel during expand wins over any result that was built.
					if ((expander != null && expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existing_playlist_id);
					}
					else if (new_playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist is replaced just below.
						AudioService.onPlaylistExpanded(existing_playlist);
						
						if (new_playlist != null)
						{
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = new_playlist;
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
							broadcastManager.sendBroadcast(broadcast_intent);
						}
						
						// Status then moves on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (save_after_expanding)
						{
							savePlaylist(new_playlist, manual_filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existing_playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(final PlaylistStatus new_status)
	{
		status = new_status;
		
		storeStatusPref(PREF_STATUS, new_status);
	}
	
	
	/**
	 * Reuses the loader field for the save; onDestroy does not cancel the loader while status is
	 * SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast_intent);
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued. The cancel intent still reaches
	 * onHandleIntent afterward, where it does nothing. stopSelf leads to onDestroy, which cancels
	 * the loader and expander as well.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// cancelling is handled here so it takes effect while a job is still running
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right afterward sees the new value.
	 */
	private void storeStatusPref(final String name, final PlaylistStatus new_status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(name, new_status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Takes the status from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String existing_playlist_id)
	{
		Intent error_intent = new Intent();
		error_intent.setAction(BROADCAST_ERROR);
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			error_intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (existing_playlist_id != null)
		{
			error_intent.putExtra(EXTRA_PLAYLIST_ID, existing_playlist_id);
		}
		
		broadcastManager.sendBroadcast(error_intent);
	}
}
