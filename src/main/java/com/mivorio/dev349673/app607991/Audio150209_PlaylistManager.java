/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time.
 * Each step's status is saved in shared preferences, and outcomes are reported through local
 * broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE, and the static loadedPlaylist is
 * the playlist that these actions pass to one another. LOAD puts a playlist there, EXPAND replaces
 * it with one built from string-array resources, and SAVE writes it out. CANCEL is handled in
 * onStartCommand on the main thread, so it can stop a loader or expander while the worker is busy.
 * The static status queries read the saved status, so they need no running service instance.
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

public class Audio150209_PlaylistManager
extends IntentService {
   /**
    * Action and broadcast names are built from getPackagePrefix(), which returns a constant, so
    * they are fixed at class initialisation.
    */
   public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
   public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
   public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
   public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
   private static final String BROADCAST_ACTION_BASE = getPackagePrefix() + "broadcast.";
   public static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
   /**
    * Extra keys use a different prefix from actions and broadcasts, so senders must use these
    * constants rather than build the keys themselves.
    */
   private static final String EXTRA_BASE = "com.mivorio.dev349673.app607991.PlaylistManager.extra.";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
   public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
   public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
   /**
    * Preferences file holding one key, "STATUS", whose value is a PlaylistStatus enum name.
    */
   private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.mivorio.dev349673.app607991.Audio150209.PlaylistManager";
   /**
    * Static so it outlives each service instance; it is written by LOAD and EXPAND and by
    * setLoadedPlaylist, and read by EXPAND, SAVE and getLoadedPlaylist.
    */
   private static Playlist loadedPlaylist = null;
   /**
    * Set in onStartCommand on the main thread and read on the worker thread, hence volatile; LOAD
    * and EXPAND check it before they report success.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * The loader and expander are volatile because onStartCommand and onDestroy cancel them from
    * the main thread while the worker uses them.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * In-memory copy of the last status, used when an error or not-loaded broadcast includes a
    * status name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


   public Audio150209_PlaylistManager() {
      // The name is passed to IntentService, which uses it for its worker thread.
      super("Audio150209_PlaylistManager");
   }

   /**
    * A max age of 0 makes loadPlaylist accept a saved playlist of any age, instead of the 86400000
    * ms default applied when the extra is missing.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio150209_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the load completes and passes the age check, and otherwise
    * returns null. Age is the time just before loading minus the loader's timestamp. For example,
    * start 1,000,000 and timestamp 940,000 give age 60,000, which is within 86,400,000 and so
    * FRESH. A future timestamp gives a negative age, which is rejected unless maxAgeMillis is 0 or
    * less.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader();
      // Stored in the field before load() so that a cancel arriving mid-load can reach it.
      this.loader = newLoader;
      Playlist playlist = null;
      if(newLoader != null) {
         PlaylistStatus errorStatus;
         try {
            // Captured before load(), so the time spent loading counts toward the age.
            long age = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A cancelled or failed load with no exception leaves the status the caller set
            // (LOADING) and returns null.
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               age -= this.loader.timestamp;
               // a non-positive maximum age accepts a saved playlist of any age
               if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                  playlist = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before the caller stores loadedPlaylist and broadcasts.
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            }
            return playlist;
         } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass; a missing file becomes NOT_FOUND rather than ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         // Reached only after an exception, because the try block returns.
         this.setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when no status has been saved; PlaylistStatus.valueOf throws if the stored
    * name matches no constant.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, 0);
      if(preferences != null) {
         if(preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
         }
      }

      return result;
   }

   public static String getPackagePrefix() {
      return "com.mivorio.dev349673.app607991.Audio150209.PlaylistManager.";
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name skips saving and ends with ERROR_SAVING and an
    * error broadcast. The error path is also reached when save() throws; only success returns
    * early.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The loader field is reused for saving; because the status is SAVING, onDestroy will not
         // cancel this loader.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * Updates both the field and the preferences so the static queries in other components see the
    * change.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.putStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_FILENAME, fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit() writes synchronously, so the status is on disk before the next step runs.
    */
   private void putStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            String statusName = value.name();
            editor.putString(key, statusName);
            editor.commit();
         }
      }
   }

   /**
    * The broadcast carries the current status as the reason, so each caller sets the status first;
    * the file name and id are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory("android.intent.category.DEFAULT");
      String statusName = this.status.name();
      intent.putExtra(EXTRA_STATUS, statusName);
      if(fileName != null) {
         intent.putExtra(EXTRA_FILENAME, fileName);
      }

      if(playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * Reflects the last saved status, not whether a service instance is running.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True for LOADING or EXPANDING.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      PlaylistStatus loading = PlaylistStatus.LOADING;
      boolean result;
      if(current != loading && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * True for SAVING or EXPANDING.
    */
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      PlaylistStatus saving = PlaylistStatus.SAVING;
      boolean result;
      if(current != saving && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set here, since onCreate runs before any intent reaches onHandleIntent, which
      // sends every broadcast.
      LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
      this.broadcastManager = manager;
   }

   @Override
   public void onDestroy() {
      PlaylistStatus saving = PlaylistStatus.SAVING;
      PlaylistStatus currentStatus = this.status;
      // A load in progress is cancelled, but a save is left to finish; the SAVING status is what
      // tells the two uses of the loader field apart.
      if(saving != currentStatus && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if(ACTION_LOAD.equals(action)) {
            // LOADING is saved first so that isLoadingOrExpanding reports it for the whole load.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours, used when the extra is absent.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation through the flag, the loader or an earlier expander all end in
               // CANCELLED_LOADING, even if a playlist was loaded.
               if(!this.cancelled) {
                  if(this.loader == null || !this.loader.isCancelled()) {
                     if(this.expander == null || !this.expander.isCancelled()) {
                        // The not-loaded broadcast includes the status, so receivers can tell
                        // STALE, NOT_FOUND, ERROR_LOADING, and LOADING (a failed load without an
                        // exception) apart.
                        if(playlist != null) {
                           Intent loadedIntent = new Intent();
                           loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                           loadedIntent.addCategory("android.intent.category.DEFAULT");
                           // Stored before the broadcast so receivers calling getLoadedPlaylist
                           // see the new playlist.
                           loadedPlaylist = playlist;
                           loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                           loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           this.broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                           Intent notLoadedIntent = new Intent();
                           notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                           notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                           notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                           notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                           this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                     } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                     this.broadcastError(fileName, null);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               // Reached for a missing or empty file name.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if(ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist current = loadedPlaylist;
            if(current != null) {
               String playlistId = current.id;
               boolean saveAfterExpanding = false;
               // Each resource id defaults to 0, which is not a valid resource, so getStringArray
               // would throw unless every id is supplied.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // A null file name passes this test because "".equals(null) is false; savePlaylist
               // then rejects it with ERROR_SAVING.
               if(!"".equals(fileName)) {
                  if(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                     saveAfterExpanding = true;
                  }
               }

               Playlist expanded = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  return;
               } else {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // Stored in the field before expand() so that onStartCommand or onDestroy can
                     // cancel it mid-expand.
                     this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander newExpander = this.expander;
                        newExpander.author = current.author;
                        newExpander.genre = current.genre;
                        newExpander.album = current.album;
                        newExpander.artwork = current.artwork;
                        expanded = newExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation is checked first, so a result built by a cancelled expander is
               // discarded.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the playlist the expansion started from; loadedPlaylist
                  // is replaced afterwards.
                  AudioService.onPlaylistExpanded(current);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  loadedPlaylist = expanded;
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  // Saving happens after the expanded broadcast, so the status moves EXPANDED,
                  // then SAVING, then SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // No playlist has been loaded, so there is nothing to expand from.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if(ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null loadedPlaylist ends in ERROR_SAVING and an error broadcast.
            this.savePlaylist(playlist, fileName);
         } else {
            // cancellation is handled in onStartCommand
            ACTION_CANCEL.equals(action);
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, which lets CANCEL act while the worker
    * is still busy with an earlier intent. The CANCEL intent is still passed to super, and
    * onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if(ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               // The loader is cancelled by setting its state directly; loadPlaylist and
               // onHandleIntent then see isCancelled().
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels any pending or running
            // loader and expander.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
