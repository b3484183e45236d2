/*
 * Shows one audio playlist as a list with playback controls and keeps it in step with a bound
 * player service, a bound cache service and a playlist manager service. The manager loads or
 * expands the list and hands it back through a static shared slot and a local broadcast, after
 * which PlaylistManagerReceiver matches the new list's current track to what the player holds.
 * Player events arrive as broadcasts to AudioServiceReceiver, and a one-second runnable moves the
 * seek bar while playing. Services are bound and receivers registered in onStart and released in
 * onStop, so service fields can be null in between. Row menus set sounds through a permission
 * chain, share, show metadata or drive caching and playback.
 */
package com.mivorio.dev349673.app607991;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev349673.app607991.Playlist.ExpandMode;
import com.mivorio.dev349673.app607991.Playlist.RepeatMode;
import com.mivorio.dev349673.app607991.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Acts as the click listener for every playback button and both mode indicators, and as the
 * row-click and context-menu listener handed to PlaylistAdapter in refreshTrackList, so all user
 * input on the screen arrives at onClick, onItemClick, onCreateContextMenu and
 * onContextItemSelected.
 */
public class Audio149062 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Background color applied to the control bar in onToolbarSwatchReady; it stays 0 until a
	 * swatch color other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text put in the title by setTrackTitle; updatePlaybackUi and the receivers compare it
	 * with R.string.no_track to decide whether to overwrite or blank the title, and it is saved
	 * under StatusText so the title survives recreation.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null in any
	 * callback that runs before the first connection, which is why most methods check it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata dialog 3 is fetching; set by context group 6, read by onPrepareDialog,
	 * cleared by showTrackInfo or a failure, and saved as GettingTrackInfo so a recreated screen
	 * can reopen the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata lookup; the listeners drop a late result once this is null, which is how
	 * cancelling the progress dialog discards an answer still on its way.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream uri whose metadata lookup failed or timed out; it is written from listener callbacks,
	 * and volatile makes such a write visible to the main thread. A later request for the same uri
	 * skips the network query.
	 */
	volatile String lastFailedUri;
	/**
	 * cacheServiceBound is true once connected; cacheServiceBindRequested is true from bindService
	 * until onStop, so onStart never binds twice and onStop unbinds even before the connection
	 * arrives.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	/**
	 * True when the track resources describe a list the manager service must expand; it gates
	 * loading in onCreate, saving in onStop and the refresh in onRestart, and is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirstTrack;
	private boolean retainingInstance;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts it once refreshMenuItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; cleared by its OK and cancel handlers and saved so the dialog
	 * state survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * List shown on screen. It may be the very object the player holds, adopted in
	 * onServiceConnected, or a separate one; isPlayingThisPlaylist decides which case applies.
	 */
	private Playlist playlist;
	private CacheApi pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from AppInfo.getThemeId; it is passed to AppInfo.getAppName when
	 * the share text falls back to the app name.
	 */
	int appTitleId = -1;

	// Pending permission request code and the track it applies to.
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so repeated taps on the mode indicators replace the message
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;
	// Default tint colors until the toolbar colors are applied.
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Feature switches read by onCreateContextMenu and onContextItemSelected; a disabled entry is
	 * neither added to the menu nor acted on if its group id still arrives.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Chooses in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
	 * from the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Gets {@code SharedPreferences} for use in the activity.
	 * @return The {@code SharedPreferences} for the activity.
	 */

	private SharedPreferences getPrefs() {
		// Uses a fixed preferences file name, unlike restoreListScroll and saveListScroll, which
		// use getPreferences and so a file tied to this activity's class; the modes and the list
		// position therefore live in different stores.
		return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/** Gets the repeat mode.
	 * @return The repeat mode.
	 */

	private RepeatMode getRepeatMode() {
		// The saved value wins: loadSavedRepeatMode returns null only when getPrefs gives null,
		// because getString falls back to the name of OFF, so the playlist and player fallbacks
		// below are reached only in that case.
		RepeatMode result = this.loadSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else {
				result = (audioService != null) ? audioService.getRepeatMode()
						: RepeatMode.OFF;
			}
		}
		return result;
	}

	/** Gets the shuffle mode.
	 * @return The shuffle mode.
	 */

	private ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: the stored value, which falls back to SEQUENTIAL, comes
		// first, and the list or player mode is used only when no preferences object exists.
		ShuffleMode result = this.loadSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				result = (audioService != null) ? audioService.getShuffleMode() :
						ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/** Loads the saved repeat mode.
	 * @return The saved repeat mode, or {@code null} if there are no preferences.
	 */

	private RepeatMode loadSavedRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException when the stored string names no
			// RepeatMode constant, so the value must be written from name(), as setRepeatMode
			// does.
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(name);
		}
		return result;
	}

	/** Loads the saved shuffle mode.
	 *
	 * @return The saved shuffle mode, or {@code null} if there are no preferences.
	 */

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			// The shuffle mode is stored under PLAYLIST_MODE, the same key setShuffleMode writes.
			String name = prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(name);
		}
		return result;
	}

	/** Restores the saved list scroll position.
	 */

	private void restoreListScroll() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved; the index comes from saveListScroll.
			int idx = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(idx);
			}
		}
	}

	/** Saves the list scroll position.
	 */

	private void saveListScroll() {
		if (layoutManager != null) {
			// Takes the first row that is fully on screen; NO_POSITION (-1) comes back when none
			// is, such as for an empty list, and is stored as 0 so restoreListScroll never scrolls
			// to -1.
			int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (idx == RecyclerView.NO_POSITION) { idx = 0; }

			// Save the top row to shared preferences.
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", idx);
					if (playlist != null) {
						// The playback state and current index are written next to the row index
						// in the same commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both the service and the list exist and Playlist.isSameAs accepts the
		// player's list; most control paths use this to choose between commanding the player and
		// acting on the local list.
		return (audioService != null && playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds the share text. With title T, album A, artist R and year Y, all present gives "T (A,
	 * R, Y)", no album gives "T (R, Y)", and only a year gives "T (Y)". A stream appends a space
	 * and its uri. With no title the uri alone is used, and a non-empty result passes through
	 * R.string.listening_to; otherwise an empty string is returned.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				result = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					result += " (";
					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
					}
					else if (hasArtist) {
						result += artist;
						if (hasYear) {
							result += ", " + year;
						}
					}
					else if (hasYear) {
						result += year;
					}
					result += ")";
				}

				// The uri is appended after the parentheses, giving for example "Song (Band) "
				// followed by the stream uri; local items stop at the closing parenthesis.
				if (item.isRemote()) {
					if (result.length() > 0) { result += " "; }
					result += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) { result = item.uri; }
			}
		}

		// R.string.listening_to wraps the text only when something was collected; the empty result
		// lets the share paths substitute the app name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime WRITE_SETTINGS check, so the answer is true; from 23
		// on Settings.System.canWrite decides.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The request is stored before the dialog opens because the settings screen returns
		// through onActivityResult with code 50, which reads these fields to resume the chain with
		// setSoundWithPermission.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);

		this.showPermissionDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri points the settings page at this app's own entry.
						Uri uri = Uri.parse("package:com.mivorio.dev349673.app607991");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					}

					// Any other button, including Cancel, which showPermissionDialog wires to this
					// same listener, drops the pending request.
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Reports telephony when the TelephonyManager is missing or the phone type is anything but
		// PHONE_TYPE_NONE; a device reporting PHONE_TYPE_NONE yields false, which hides the
		// ringtone menu entry and makes setTrackAsSound refuse ringtones.
		boolean result = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

	private void updateMusicControls(boolean isPlaying) {
		// Exactly one of the two buttons is shown: pause only while the player is playing this
		// activity's list, play in every other case, including while another list plays. The views
		// are looked up once and kept in the fields.
		boolean show = isPlaying && isPlayingThisPlaylist();

		// Play button.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setSoundWithPermission(int requestCode, int trackIndex) {
		// Storing the request first matters because the rationale dialog's OK handler reads
		// pendingRequestCode, and onRequestPermissionsResult reads pendingTrackIndex, after this
		// method has returned.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				permission);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true after an earlier denial, so the user
			// sees the explanation first; otherwise the system prompt is shown directly.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String msg = getString(R.string.file_save_permission_request);
				this.showPermissionDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio149062.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted.
			switch (requestCode) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Only this granted branch clears the request here; the other branches keep it until
			// the permission result or the dialog answer arrives.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylistIfStale(long maxAgeMillis) {
		// Asks the playlist manager service to load the saved copy of the list from
		// Audio149062_playlist.json, passing the maximum age in milliseconds; the outcome comes
		// back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
		// expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.action.LOAD", null,
				this, Audio149062_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME",
				"Audio149062_playlist.json");
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		this.startService(intent);
	}

	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		// The mode is pushed to the player, the local list and the indicator before it is saved
		// under REPEAT_MODE, where getRepeatMode reads it back first. Menu callers pass a null
		// toast and stay silent; the indicator button passes a message.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) { playlist.repeatMode = repeatMode; }
		this.updateRepeatIndicator(repeatMode);

		// Save the setting.
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show a toast.
		if (toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
		// Choosing SHUFFLE reshuffles the local list each time; choosing SEQUENTIAL only changes
		// the flag and leaves the current order as it is.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist pl = (audioService != null) ? audioService.getPlaylist()
				: null;
		if (pl != null) {
			pl.shuffleMode = shuffleMode;
			// The player's list is reshuffled only when there is no local list or when
			// hasSameTracks reports that the two differ; when they hold the same tracks the
			// player's order is left alone.
			if (shuffleMode == ShuffleMode.SHUFFLE &&
					(playlist != null ? !pl.hasSameTracks(playlist) : true)) {
				pl.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffleMode);

		// Save the setting.
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show a toast.
		if (toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}

	private void refreshTrackList() {
		// Nothing is drawn before onCreate has found the RecyclerView.
		if (trackList == null) { return; }

		// The first call creates the adapter with this activity as context, row-click listener and
		// context-menu listener; later calls swap the playlist into the existing adapter.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio149062));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list scroll position.
		this.restoreListScroll();

		// Auto-play needs both the list and the player, so while the service is not yet connected
		// the request waits in autoPlayTrackIndex for onServiceConnected.
		if (playlist != null && audioService != null) {
			boolean playThisPlaylist = false;
			if (autoPlayTrackIndex >= 0) {
				// Automatically play a track in the list.
				playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A track is started only when the player is stopped or is paused on a different
				// list; a player that is playing, or paused on this list, is left untouched. The
				// index is cleared afterwards either way, so later reload broadcasts do not replay
				// it.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playThisPlaylist)) {
					this.playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayFirstTrack) {
				// Automatically play the first track in the list.
				playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playThisPlaylist)) {
					this.playTrackAt(0);
				}
			}
			autoPlayFirstTrack = false;
		}
	}

	private void expandPlaylist() {
		// Starts a full rebuild by the playlist manager service: an empty list carrying the key,
		// modes and class name is handed over through the static shared slot, the track resources
		// go as extras, and SAVE_AFTER_EXPANDING asks for the result to be written to the json
		// file. The reply arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which
		// stops the refresh animation started at the end.
		Intent intent = null;

		intent = new Intent("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio149062_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio149062/playlist_4";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = this.getClass().getName();
		// This local shadows the field, so the visible list stays unchanged until the expanded one
		// arrives by broadcast.
		Playlist playlist = expander.build();
		// The shared slot must be filled before startService, because the intent itself carries no
		// playlist.
		Audio149062_PlaylistManager.setSharedPlaylist(playlist);

		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio149062_track_files);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio149062_track_titles);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio149062_track_descriptions);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio149062_track_types);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME",
				"Audio149062_playlist.json");
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				// Shuffle on only retints the icon with primaryColor; the drawable set by an
				// earlier call is kept.
				case SHUFFLE:
					button.setColorFilter(primaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both
				// tinted with primaryColor; OFF and any other value use the plain icon in
				// secondaryColor, so the tint alone tells all-tracks from off.
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							ThemeUtils.resolveColor(Audio149062.this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.action.SAVE", null,
				this, Audio149062_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME",
				"Audio149062_playlist.json");
		// The slot is filled before the service starts, as in expandPlaylist; the intent carries
		// only the file name.
		Audio149062_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void stopTimeBlink() {
		// Forces the view back to VISIBLE, because the blinker may stop during its hidden phase.
		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startRefreshAnimation() {
		// When the options menu has not been built yet the request is parked in
		// startProgressWhenReady; onCreateOptionsMenu picks it up, and onSaveInstanceState carries
		// it across recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(
					refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(
					refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean differsFromLastFailed(String uri) {
		// False for a null uri and for the uri that failed last, so onPrepareDialog queries a
		// stream only if it is not the one remembered in lastFailedUri.
		return (uri != null && !uri.equals(lastFailedUri));
	}

	private static String getEventAction() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, a list exists, the index is valid, the
		// item is not live, and for ringtones the device has telephony; the first failing check
		// shows its own toast. On success SetRingtoneService receives the item, folder and type,
		// and its reply reaches SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex)) ?
						playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (!item.source.isLive()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra(
									"com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra(
									"com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
						else {
							// Show a toast indicating that ringtones cannot be set on a
							// device without telephony.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						// Show a toast explaining that you cannot set a ringtone or other
						// sound from a live stream.
						String ringtoneName = getSoundTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneName),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					// Show a toast indicating that ringtone was not set because the
					// selected item was invalid.
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				// Show a toast indicating that ringtone was not set because there was
				// no playlist.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// Show a toast indicating that ringtone was not set because external storage
			// is not available.
			String ringtoneName = getSoundTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneName),
					Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String msg) {
		// Null or empty messages are ignored; the single Toast is created lazily and reused, so a
		// new message replaces the one already on screen.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is not found, so the no_track comparisons
		// follow the intended title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The full display is shown only when the player holds this activity's list; any other
			// state, including another list playing, falls to the reset branch.
			if (audioService != null && this.isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// The seek bar range is the track duration, in the same units as getPosition
					// and seekTo, so progress maps straight to a player position.
					seekBar.setMax(duration);

					// The title is filled from the player only when nothing or the no_track
					// placeholder is shown, so a message set by a broadcast, such as an error, is
					// not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						this.setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String time = "";
					// A position of -1 means the player reports none; it is shown as progress 0
					// and "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					this.setCurrentTimeText(time);

					duration = audioService.getDuration();
					time = (duration != -1) ?
							TimeFormatter.format(duration) : "0:00";
					this.setTotalTimeText(time);

					// Starts the one-second polling loop in progressUpdater, which ends on its own
					// once the player stops playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Handle user dragging the seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user are acted on, so the setProgress calls from the
						// polling loop and from broadcasts never seek. Seeking also requires that
						// the player holds this list; otherwise only the time text follows the
						// thumb.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTimeText(time);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Show/hide the appropriate play or pause buttons.
				this.updateMusicControls(audioService.isPlaying());
			}
			else {
				// Clear track title, progress bar, and time boxes.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Show/hide the appropriate play or pause buttons.
				this.updateMusicControls(false);

				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				this.stopTimeBlink();

				// Rows are redrawn because their per-track state depends on which list the player
				// holds.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
		// TYPE_ALARM.
		int id = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(id);
	}

	private void playTrackAt(int position) {
		// Marks the row current in the local list first, so the adapter and later index reads
		// agree with the track being started.
		if (playlist != null) { playlist.setCurrentIndex(position); }

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		// The item is read through the adapter; without an adapter or an item at that position
		// nothing is played.
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				// The whole list goes to the player, and a play intent carrying TRACK_INDEX names
				// the track; startIndex and auto-start are reset before the command, as in the
				// other play, pause and stop paths.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX",
						position);
				startService(intent);
				// Clearing the cached title view makes setTrackTitle look it up again.
				trackTitleView = null;
				// With no connection yet, the same intent binds the service and onServiceConnected
				// refreshes the display; with a connection the display is refreshed at once.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.updatePlaybackUi();
				}
			}
		}
	}

	// Holds reference to the service binding.
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and not cleared on connection, so onStart does not bind
	 * again; onStop clears both flags after unbinding.
	 */
	private boolean bindPending = false;
	/**
	 * Connection to the player service. On connect it refreshes the display, restarts the pause
	 * blink, reconciles the local list with the player's, runs any pending auto-play, then redraws
	 * the mode indicators, whose values may now come from the player.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			Audio149062.this.updatePlaybackUi();

			if (audioService != null && Audio149062.this.isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) { timeBlinker.start(); }
				}
			}

			// If the playlist is not empty, send it to the media player service.
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				// If the player already has a non-empty list that isSameAs the local one, the
				// activity adopts the player's object so both share one current index and state;
				// if the player has no list or an empty one, it receives the local list; a
				// different non-empty list is left in the player.
				if (pl != null && pl.size() != 0) {
					// If we already loaded a playlist, reset it with the one that is
					// in the player.
					if (playlist.isSameAs(pl)) {
						playlist = pl;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrackIndex >= 0) {
					// Automatically play a track in the list, unless the player already holds
					// this list and is not stopped.
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						Audio149062.this.playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				}
				else if (autoPlayFirstTrack) {
					// Automatically play the first track in the list.
					Audio149062.this.playTrackAt(0);
					autoPlayFirstTrack = false;
				}
			}

			Audio149062.this.updateShuffleIndicator(Audio149062.this.getShuffleMode());
			Audio149062.this.updateRepeatIndicator(Audio149062.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; cleared after the first
	 * attempt in refreshTrackList or onServiceConnected.
	 */
	int autoPlayTrackIndex = -1;
	/**
	 * Blinks the elapsed-time view by toggling VISIBLE and INVISIBLE.
	 * INVISIBLE keeps the view's space, so the controls do not shift.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkHidden ? View.VISIBLE : View.INVISIBLE);
				timeBlinkHidden = !timeBlinkHidden;
			}
		}
	});

	/**
	 * Phase of the blink: true while the time view is INVISIBLE.
	 */
	private boolean timeBlinkHidden = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from metadata callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the player every 1000 ms while it plays, moving the seek bar and time text; it is
	 * first posted from updatePlaybackUi and reposts itself, so the chain ends on the first tick
	 * after playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument; back
	 * or an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String msg,
									  final DialogInterface.OnClickListener onClick,
									  DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connect the cache service is pointed at its files and a CacheSyncTask is started;
		// activity is assigned before execute because onPreExecute reads it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.preload("Audio149062_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio149062.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every player broadcast is ignored unless the player holds this activity's list, so
			// events from another list never change this screen.
			if (!Audio149062.this.isPlayingThisPlaylist()) {
				return;
			}

			String state = null;
			if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
				intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
				// valueOf requires STATE to be the name of a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						Audio149062.this.updatePlaybackUi();
						Audio149062.this.updateMusicControls(true);
						Audio149062.this.stopTimeBlink();
						break;

					case Paused:
						Audio149062.this.updateMusicControls(false);
						// Paused starts the blinking elapsed time; Playing, Stopped and Preparing
						// stop it.
						if (timeBlinker != null) { timeBlinker.start(); }
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) { seekBar.setProgress(0); }
						Audio149062.this.setCurrentTimeText("0:00");
						Audio149062.this.updateMusicControls(false);
						Audio149062.this.stopTimeBlink();
						// On stop the title is blanked, unless it already shows no_track, which is
						// left as is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Audio149062.this.setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							Audio149062.this.setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button, so a track that is still being
						// prepared can be paused.
						Audio149062.this.updateMusicControls(true);
						Audio149062.this.stopTimeBlink();
						if (seekBar != null) { seekBar.setProgress(0); }
						Audio149062.this.setCurrentTimeText("0:00");
						break;

					default:
						break;
				}

				// After any state change the rows are redrawn, since a row shows whether its track
				// is playing.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
				// Received a position change event from the player.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					Audio149062.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Received a now playing text change event.
				String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; non-empty text arriving while the
				// player is stopped is blanked unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				Audio149062.this.setTrackTitle(text);

			}
			else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here.
			}
			else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
				// An error message replaces the title; a broadcast without one changes nothing.
				if (msg != null) {
					Audio149062.this.setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// The type defaults to TYPE_RINGTONE when the extra is absent, which gives
				// getSoundTypeName a valid value.
				int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
				Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			}
			else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles the manager service's replies; the loaded and expanded cases share one
	 * reconciliation of the new list with the player's list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the player has no playlist or has the one shown here.
				boolean playThisPlaylist = false;
				// Computed before the field is replaced, so it compares the player's list with the
				// list shown before this load; a player with no list counts as a match.
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					playThisPlaylist = (pl == null) || pl.isSameAs(Audio149062.this.playlist);
				}

				// The saved modes are read before the swap and stamped onto the loaded list, so
				// its own stored modes are replaced by the current settings.
				RepeatMode repeatMode = Audio149062.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio149062.this.getShuffleMode();

				// The manager service returns the loaded list through the static shared slot; a
				// null slot leaves everything as it was.
				Playlist playlist = Audio149062_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					// Reset the activity's playlist.
					Audio149062.this.playlist = playlist;
					Audio149062.this.playlist.repeatMode = repeatMode;
					Audio149062.this.playlist.shuffleMode = shuffleMode;

					// Get the updated playlist.
					Playlist updatedPl = Audio149062.this.playlist;

					// Labelled block: break syncWithPlayer skips the rest, including setPlaylist,
					// when the player holds a different list.
					syncWithPlayer:
					if (audioService != null && updatedPl != null) {
						// Get the playlist in the player.
						Playlist pl = audioService.getPlaylist();
						if (pl != null) {
							Playlist.verifyState();
							if (!pl.matches(Audio149062.this.playlist)) {
								// Leave the player alone unless it holds the loaded playlist.
								if (!pl.isSameAs(updatedPl)) {
									break syncWithPlayer;
								}
								// Keep the player's current track selected in the updated playlist.
								int idx = pl.getCurrentIndex();
								// Example: the player is at index 4 and that row is still the
								// player's current item, so 4 is kept; if not, the current item is
								// searched in the loaded list by item and then by uri, and a hit
								// at 6 becomes the current index. An index of -1 or out of range
								// leaves the loaded list's index unchanged.
								boolean same = ((idx != -1) && AudioItem.areSame(pl.getItem(idx),
										audioService.getCurrentItem()));
								if (!same) {
									// Tracks did not match, try to find the track in
									// the playlist.
									AudioItem item = audioService.getCurrentItem();
									if (item != null) {
										// Look for the item in the list.
										idx = updatedPl.indexOf(item);
										// If not found, try by uri.
										if (idx == -1) {
											idx = updatedPl.indexOfUri(item.uri);
										}
									}
									else {
										idx = -1;
									}
								}
								if (updatedPl.isValidIndex(idx)) {
									updatedPl.setCurrentIndex(idx);
								}
							}
							
							// Copy the current playback state from the player.
							updatedPl.playbackState = audioService.getPlaybackState();
						}

						// Send the updated playlist to the player.
						audioService.setPlaylist(updatedPl);
						audioService.startIndex = 0;
					}

					// Order matters from here: the list is drawn, which may auto-play, the
					// indicators show the saved modes, the list is written back to the json file,
					// and only then is the player pointed at it if it had no list or this one.
					refreshTrackList();

					Audio149062.this.updateShuffleIndicator(Audio149062.this.getShuffleMode());
					Audio149062.this.updateRepeatIndicator(Audio149062.this.getRepeatMode());

					// Save the updated playlist to local storage.
					savePlaylist();

					if (playThisPlaylist) {
						// Point the player at the playlist we just loaded.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The display and the pause blink are refreshed last, after the player may
					// have been handed the new list.
					Audio149062.this.updatePlaybackUi();
					if (audioService != null && Audio149062.this.isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (timeBlinker != null) { timeBlinker.start(); }
						}
					}
				}
			}
			else if ("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				Audio149062.this.expandPlaylist();
			}
			else if ("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Whether the player has no playlist or has the one shown here.
				boolean playThisPlaylist = false;
				// Same reconciliation as PLAYLIST_LOADED, except that nothing is saved here
				// because the expand request set SAVE_AFTER_EXPANDING, the playback display is not
				// refreshed, and the refresh animation stops even when no list came back.
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					playThisPlaylist = (pl == null) || pl.isSameAs(Audio149062.this.playlist);
				}

				RepeatMode repeatMode = Audio149062.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio149062.this.getShuffleMode();

				Playlist playlist = Audio149062_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					// Reset the activity's playlist.
					Audio149062.this.playlist = playlist;
					Audio149062.this.playlist.repeatMode = repeatMode;
					Audio149062.this.playlist.shuffleMode = shuffleMode;

					// Get the updated playlist.
					Playlist updatedPl = Audio149062.this.playlist;

					syncWithPlayer:
					if (audioService != null && updatedPl != null) {
						// Get the playlist in the player.
						Playlist pl = audioService.getPlaylist();
						if (pl != null) {
							Playlist.verifyState();
							if (!pl.matches(Audio149062.this.playlist)) {
								// Leave the player alone unless it holds the loaded playlist.
								if (!pl.isSameAs(updatedPl)) {
									break syncWithPlayer;
								}
								// Keep the player's current track selected in the updated playlist.
								int idx = pl.getCurrentIndex();
								boolean same = ((idx != -1) && AudioItem.areSame(pl.getItem(idx),
										audioService.getCurrentItem()));
								if (!same) {
									// Tracks did not match, try to find the track in
									// the playlist.
									AudioItem item = audioService.getCurrentItem();
									if (item != null) {
										// Look for the item in the list.
										idx = updatedPl.indexOf(item);
										// If not found, try by uri.
										if (idx == -1) {
											idx = updatedPl.indexOfUri(item.uri);
										}
									}
									else {
										idx = -1;
									}
								}
								if (updatedPl.isValidIndex(idx)) {
									updatedPl.setCurrentIndex(idx);
								}
							}

							// Copy the current playback state from the player.
							updatedPl.playbackState = audioService.getPlaybackState();
						}

						// Send the updated playlist to the player.
						audioService.setPlaylist(updatedPl);
						audioService.startIndex = 0;
					}

					refreshTrackList();

					Audio149062.this.updateShuffleIndicator(Audio149062.this.getShuffleMode());
					Audio149062.this.updateRepeatIndicator(Audio149062.this.getRepeatMode());

					if (playThisPlaylist) {
						// Point the player at the playlist we just expanded.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the progress started by expandPlaylist; the ERROR branch does the same for
				// ERROR_EXPANDING.
				Audio149062.this.stopRefreshAnimation();
			}
			else if ("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// Only ERROR_EXPANDING is acted on; valueOf throws if STATUS names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							Audio149062.this.stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache entries of the shown playlist with the cache settings and the player's
	 * state, off the main thread. The caller must assign activity before executing, because
	 * onPreExecute dereferences it without a check. A true result means some entry changed and
	 * the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be set by the creator before execute; the other three fields are copied from it in
		 * onPreExecute.
		 */
		Audio149062 activity;
		Playlist playlist;
		AudioService audioService;
		AudioCacheService audioCacheService;

		@Override
		protected void onPreExecute() {
			// Read on the main thread, so the background pass works on one consistent set.
			playlist = activity.playlist;
			audioService = activity.audioService;
			audioCacheService = activity.audioCacheService;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean dirty = false;
			// Nothing happens without a list and a bound cache service; dirty reports whether any
			// entry changed so onPostExecute knows to redraw.
			if (playlist != null && audioCacheService != null) {
				// Bring the cache entries of the playlist's tracks up to date.
				boolean keepCached = CacheSettings.isCacheEnabled();
				// keepCached decides whether downloaded files stay pinned, keepQueued whether
				// queued entries are downloaded during this pass.
				boolean keepQueued = CacheSettings.isAutoDownload();
				AudioItem currentItem;
				if (audioService != null) {
					boolean playThisPlaylist = playlist.isSameAs(
							audioService.getPlaylist());
					// When the player holds another list the rows are compared with
					// AudioItem.empty() instead of the player's item, and the display step at the
					// end of the loop never runs because it also requires playThisPlaylist.
					currentItem = playThisPlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();
					int len = playlist.size();
					// isCancelled is checked on each row, so the cancel in onStop ends the pass at
					// the next item.
					for (int i = 0; i < len && !this.isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// Unpin an item whose cached file is gone or no longer kept.
								if (cacheItem.pinned) {
									// A pinned entry is unpinned when caching is off, it has no
									// file name, or its file no longer exists at getItemPath.
									boolean canDelete = (!keepCached ||
											audioCacheService == null ||
											cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
											!new File(audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (canDelete) {
										audioCacheService.setItemPinned(uri, false);
										dirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry that is not pinned becomes pinned if
									// caching is on and its file exists, otherwise it drops back
									// to NONE; either way the row changes.
									boolean isPinned = (keepCached &&
											audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (isPinned) {
										audioCacheService.setItemPinned(uri, true);
									} else {
										audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a queued entry is downloaded if the item
								// allows downloading and is not a live stream.
								if (keepQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										audioCacheService.downloadIfAbsent(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										 state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING marker left on any row other than the
									// player's current track of this list becomes STOPPED.
									if (!playThisPlaylist || !currentTrack) {
										audioCacheService.setItemState(uri,
												CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							// Set the current state of the item for display.
							if (playThisPlaylist && currentTrack) {
								// The current track is then marked STREAMING or PLAYING while it
								// plays and PAUSED while paused; other player states leave it as
								// set above.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemState(uri,
												CacheItem.CacheState.STREAMING);
										dirty = true;
									}
									else {
										audioCacheService.setItemState(uri,
												CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setItemState(uri,
											CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the pin reconciliation runs; queued and playing
					// markers are not touched.
					int len = playlist.size();
					for (int i = 0; i < len && !this.isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean canDelete = (!keepCached ||
											audioCacheService == null ||
											cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
											!new File(audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (canDelete) {
										audioCacheService.setItemPinned(uri, false);
										dirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isPinned = (keepCached &&
											audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (isPinned) {
										audioCacheService.setItemPinned(uri, true);
									} else {
										audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			}
			return dirty;
		}

		@Override
		protected void onPostExecute(Boolean dirty) {
			// A cancelled task leaves the list alone.
			if (this.isCancelled()) { return; }

			if (dirty && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() { }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) { return; }
		if (!playlist.isValidIndex(position)) { return; }

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		String text = "";
		int errorResId = 0;
		// The item id is the row position set in onCreateContextMenu; -1 is passed to the
		// superclass unhandled.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: // Set as ringtone.
					if (!ringtoneEnabled) { break; }
					// Each sound type first needs WRITE_SETTINGS and then storage permission: with
					// settings access the chain continues in setSoundWithPermission, without it
					// the settings screen is requested and onActivityResult resumes the chain.
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(1, position);
					}
					else {
						this.requestWriteSettingsPermission(1, position);
					}
					break;

				case 2: // Set as notification sound.
					if (!notificationSoundEnabled) { break; }
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(2, position);
					}
					else {
						this.requestWriteSettingsPermission(2, position);
					}
					break;

				case 3: // Set as alarm sound.
					if (!alarmSoundEnabled) { break; }
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(3, position);
					}
					else {
						this.requestWriteSettingsPermission(3, position);
					}
					break;

				case 4: // Share.
					// Share builds the text from the row's item, falling back to the app name, and
					// sends it as a plain-text ACTION_SEND; a missing list or item shows an error
					// toast instead.
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem track = playlist.getItem(
									position); // 0-based index.
							if (track != null) {
								text = buildNowPlayingText(track);
								if (text.length() == 0) {
									String title = AppInfo.getAppName(this,
											appTitleId);
									text = getString(
											R.string.listening_to, title);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
								errorResId = 0;
							}
							else {
								errorResId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							errorResId = R.string.error_no_playlist;
						}

						if (intent != null) {
							this.startActivity(intent);
						}
						else {
							Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case 6: // Track info.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The item is stored before showDialog(3), because onPrepareDialog
							// reads pendingItem to start the lookup.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case 11: // Download the track and play it once it is cached.
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							// The two PendingIntents get separate request codes from IdGenerator,
							// because PendingIntents whose intents differ only in extras and share
							// a request code are treated as the same one.
							int requestCode = IdGenerator.next();
							Playlist pl = playlist;
							String title = track.title;
							// The play intent names the track by index and the list by id, manager
							// prefix and title, and carries a PendingIntent that loads the list
							// from its json file.
							Intent playIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX",
									position);
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE",
									0);
							if (pl != null) {
								playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID",
										pl.id);
							}
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
									Audio149062_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE",
										title);
							}
							Intent loadIntent = Audio149062_PlaylistManager.createLoadIntent(this,
									"Audio149062_playlist.json");
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service gets the download call directly; otherwise
								// the DOWNLOAD action starts the service with the same uri and the
								// play PendingIntent as AUTOPLAY_INTENT.
								if (audioCacheService != null) {
									audioCacheService.download(track.uri, false, true,
											playPendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI",
											track.uri);
									downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
								}
								getEventAction();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12: // Download the track.
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							// Download only: the unbound path starts the service with AUTOPLAY
							// false, the bound path calls downloadIfAbsent.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI",
										track.uri);
								downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
							}
							else {
								audioCacheService.downloadIfAbsent(track.uri);
							}
						}
					}
					break;

				case 13:
					// Cancelling a download needs the bound cache service; without it the choice
					// does nothing but still counts as handled.
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;

				case 14:
				case 15: // Play the track.
					this.playTrackAt(position);
					getEventAction();
					getActivityTitleForAnalytics();
					break;

				case 16: // Pause the current track.
					// Pause and stop are sent only when the row is the current track of the list
					// the player holds; a choice on any other row is ignored.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;

				case 17: // Stop the current track.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;

				case 18: // Go back to the start of the track.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// The current row is rewound with seekTo(0); for that row and for any
						// other row the cached size is reset to 0 when the cache service is bound,
						// and the rows are redrawn if anything changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete the cached file.
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							// Without a bound cache service the DELETE action starts the service
							// with the uri; with it, deleteItem is called directly.
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI",
										track.uri);
								startService(deleteIntent);
							}
							else {
								audioCacheService.deleteItem(track.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) { return; }
		this.playTrackAt(position);

		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio149062_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order: toolbar and controls, the list view, saved state, the intent's auto-play index,
		// then the list load or build, which needs trackList set first because refreshTrackList
		// draws into it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio149062_activity_title);

		boolean wasShowingTrackInfo = false;

		// Inflate the playback controls.
		ViewStub stub = (ViewStub)Audio149062.this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout; if
			// inflation yields no view the stub is hidden.
			stub.setInflatedId(AdapterView.INVALID_POSITION);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev button.
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) { button.setOnClickListener(this); }

		// Next button.
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) { button.setOnClickListener(this); }

		// Shuffle indicator.
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Repeat indicator.
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the recycler list of tracks.
		this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appTitleId == -1) {
			appTitleId = AppInfo.getThemeId(this);
		}

		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A saved pending lookup counts as showing track info, which lowers the age limit of
			// the load below.
			showingTrackInfo = wasShowingTrackInfo;
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is put back into the view at once.
			if (statusText != null) { this.setTrackTitle(statusText); }

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read the preset values.
		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstTrack = false;

		// When the manager is already loading or expanding, no second request is made; only the
		// refresh action and its animation are restored.
		if (!Audio149062_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio149062_track_types,
					R.array.Audio149062_track_files);
			if (playlistExpandable) {
				// Attempt to load a previous version of the playlist.
				needRefreshAction = true;
				// The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it is 0 when the
				// info dialog was open or a lookup was pending.
				long maxAgeMillis = (showingTrackInfo || wasShowingTrackInfo) ?
						0L : (24L * 60L * 60L * 1000L);
				this.loadPlaylistIfStale(maxAgeMillis);
			}
			else {
				// A list without expandable entries is built at once from the track resources with
				// the saved modes and drawn without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio149062/playlist_4";
				expander = expander.withResources(this, R.array.Audio149062_track_files,
						R.array.Audio149062_track_titles, R.array.Audio149062_track_descriptions,
						R.array.Audio149062_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();

				this.refreshTrackList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio149062_track_types,
						R.array.Audio149062_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio149062_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Volume keys control the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start up the ad manager.
		AdManager.loadContentAd(this,
				(LinearLayout)this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) { lastRotation = display.getRotation(); }

		// -1 means no accent yet, so the colors come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		this.applyToolbarColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefreshAction is set; an animation requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for the shuffle items and for repeat items without a list, so those
		// also reach the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Save the list position.
				this.saveListScroll();
				// Expand the playlist.
				this.expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.share:
				// Make an intent and open the Android chooser.
				String text = "";
				// Share prefers the player's now-playing text plus the uri of a remote current
				// item; with no player track it describes the list's current item, and with no
				// text at all it falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.isRemote()) {
							if (text.length() > 0) { text += " "; }
							text += item1.uri;
						}
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item1 = playlist.getCurrentItem(); // 0-based index.
						text = this.buildNowPlayingText(item1);
					}
				}

				if (text.length() == 0) {
					String title = AppInfo.getAppName(this, appTitleId);
					text = getString(R.string.listening_to, title);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Codes 1, 2 and 3 resume setTrackAsSound with the stored track; an empty result array,
		// which the system delivers when the request is interrupted, counts as denied.
		switch (requestCode) {
			case 1:
				// If WRITE_EXTERNAL_STORAGE permission has been granted, execute
				// the method that needs it.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If WRITE_EXTERNAL_STORAGE permission has been granted, execute
				// the method that needs it.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// If WRITE_EXTERNAL_STORAGE permission has been granted, execute
				// the method that needs it.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system "modify system settings" screen.
		if (requestCode == 50) {
			// The chain resumes only if settings access was granted and a request is still stored;
			// setSoundWithPermission may then ask for storage permission.
			if (this.canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					this.setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Start the ad manager.
		AdManager.loadContentAd(this,
				(LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running lookup so its callbacks find no task, and drops the player reference;
		// unbinding already happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		// -1 means no swatch color; the accent is still applied, and applyToolbarColors treats an
		// accent of -1 as a request to use the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) { controls.setBackgroundColor(toolbarColor); }
		}
		this.applyToolbarColors(accentColor);
	}

	private void applyToolbarColors(int accentColor) {
		// primaryColor tints the play, pause, previous and next icons and the title and time
		// texts; secondaryColor, equal to primaryColor unless the toolbar theme supplies one,
		// tints the shuffle and repeat indicators, which updateShuffleIndicator and
		// updateRepeatIndicator later retint from the same fields.
		if (accentColor == -1) {
			int resolvedTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resolvedTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resolvedTheme));
				primaryColor = accentColor;
			}
		}
		else {
			primaryColor = accentColor;
		}
		secondaryColor = primaryColor;

		// If using a custom toolbar theme, get the text color and apply it to the playback
		// controls.
		int resolvedTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resolvedTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, resolvedTheme), primaryColor);
		}
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(secondaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(secondaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the whole list to the player and starts it at the list's current index,
			// or 0 without a list.
			if (id == R.id.play) {
				// Start playing the playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventAction();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// If this playlist is playing, send the prev action to the audio service,
				// otherwise have the playlist go back.
				if (this.isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// If this playlist is playing, send the next action to the audio service,
				// otherwise have the playlist advance.
				if (this.isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat
				// indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
				ShuffleMode mode = this.getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onPause() {
		// The list position is saved on every pause so restoreListScroll can return to it.
		super.onPause();

		// Save the top row to shared preferences.
		this.saveListScroll();

		retainingInstance = false;
	}

	@Override
	public void onStart() {
		// Binding and receiver registration are undone in onStop; the flags and null checks keep a
		// second onStart from binding or registering twice.
		super.onStart();

		// Get the player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to media player service. If the service is already running, this will re-
		// attach to the running instance. If it is not running, this will start it.
		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent bindIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// PLAYER_TYPE 0 travel in the bind intent.
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the audio receiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// LocalBroadcastManager delivers only broadcasts sent inside this process.
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Handler for set ringtone service.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Handler for playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the current state at once; with the service not yet connected this shows the reset
		// state until onServiceConnected refreshes it.
		this.updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On returning to the screen an expandable list is refreshed: one the manager last
		// expanded is expanded again, and a saved one is reloaded with the one-day limit.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio149062_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the current list of tracks to local storage.
		if (playlistExpandable && !Audio149062_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// The cache pass is cancelled before unbinding, since its background loop calls the cache
		// service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also runs when the bind was requested but has not connected, so the pending
		// connection is released too.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next lookups find the current ones.
		trackTitleView = null;
		seekBar = null;

		// The blink restarts from onServiceConnected when the screen starts again while paused.
		stopTimeBlink();

		// Stop the refresh progress animation if it is running.
		this.stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem and the track info strings let onCreate reopen the lookup or the dialog; the
		// scroll offset is read from the live view only while the dialog shows.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastFailedUri);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle submenu.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				ShuffleMode shuffleMode = this.getShuffleMode();
				// The submenus are checked from the current modes each time the menu opens, using
				// the same getters as the toggles.
				boolean shuffleOff = (shuffleMode == ShuffleMode.SEQUENTIAL);
				MenuItem subItem = submenu.findItem(shuffleOff ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) { subItem.setChecked(true); }
			}
		}

		// Repeat submenu.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = this.getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					default:
						break;
				}
				MenuItem subItem = submenu.findItem(id);
				if (subItem != null) { subItem.setChecked(true);	}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 3 is the progress dialog shown while metadata is fetched; cancelling it
			// cancels the task and, with trackInfoTask null, any late result is dropped by the
			// listeners.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			case 2:
				// Dialog 2 holds the track info; its view is kept in trackInfoView so
				// onPrepareDialog can fill it and onSaveInstanceState can read its scroll
				// position.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section is shown only when its text is non-empty; showTrackInfo blanks artist,
		// album and year, so those stay hidden after a lookup.
		if (id == 2 && showingTrackInfo) {
			if (trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String msg = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(msg);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (scText != null) {
						scText.setText(trackInfoShoutcast);
						scText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (scText != null) { scText.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position once the view has been laid out.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView finalScroll = scrollView;
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									finalScroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
			}
		}
		else if (id == 3) {
			// Starts the lookup for pendingItem: live streams query their metadata unless their
			// uri failed last, while files and assets are read by a task; a finished lookup ends
			// in showTrackInfo.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					boolean important = this.differsFromLastFailed(item.uri);
					if (important) {
						// Fetch the metadata.
						final String toUri = item.uri;
						pendingItem = item;
						StreamMetadataListener onMetaReceived = new StreamMetadataListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								// The single result is wrapped in a map under KEY_SHOUTCAST_INFO,
								// so the received and the failed case share the map-based
								// handlers.
								Map m = new java.util.HashMap();
								m.put(TrackInfoTask.KEY_SHOUTCAST_INFO, info);
								if (info != null) {
									onMetadataReceived(null, m);
								}
								else {
									onMetadataFailed(null, m);
								}
							}
							
							public void onMetadataReceived(TrackInfoTask task, Map metadata) {
								// A result is used only while trackInfoTask is set; cancelling the
								// progress dialog clears it, so a late answer opens no dialog.
								if ((metadata != null) && !metadata.isEmpty() && (trackInfoTask != null)) {
									trackInfoTask = null;

									// Copy the metadata to the track title etc.
									ShoutcastInfo scInfo = null;
									if (metadata.containsKey(TrackInfoTask.KEY_SHOUTCAST_INFO)) {
										scInfo = (ShoutcastInfo) metadata.get(TrackInfoTask.KEY_SHOUTCAST_INFO);
									}
									ShoutcastInfo shoutcastInfo = (scInfo != null) ? scInfo : ShoutcastInfo.empty();
									showTrackInfo(item, shoutcastInfo);
								}
							}

							
							public void onMetadataFailed(TrackInfoTask task, Map metadata) {
								// Remember the stream so it is not queried again.
								trackInfoTask = null;
								lastFailedUri = toUri;
								if (metadata != null && !metadata.isEmpty()) {
									ShoutcastInfo scInfo = null;
									if (metadata.containsKey(TrackInfoTask.KEY_SHOUTCAST_INFO)) {
										scInfo = (ShoutcastInfo) metadata.get(TrackInfoTask.KEY_SHOUTCAST_INFO);
									}
									ShoutcastInfo shoutcastInfo = (scInfo != null) ? scInfo : ShoutcastInfo.empty();
									showTrackInfo(item, shoutcastInfo);
								}
								else {
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							}

							
							public void onMetadataTimedOut(TrackInfoTask task, Map metadata) {
								// Remember the stream so it is not queried again.
								trackInfoTask = null;
								lastFailedUri = toUri;
								if (metadata != null && !metadata.isEmpty()) {
									ShoutcastInfo scInfo = null;
									if (metadata.containsKey(TrackInfoTask.KEY_SHOUTCAST_INFO)) {
										scInfo = (ShoutcastInfo) metadata.get(TrackInfoTask.KEY_SHOUTCAST_INFO);
									}
									ShoutcastInfo shoutcastInfo = (scInfo != null) ? scInfo : ShoutcastInfo.empty();
									showTrackInfo(item, shoutcastInfo);
								}
								else {
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							}
						};

						StreamMetadataTask task = new StreamMetadataTask(onMetaReceived);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						// We already tried this stream since it failed or showed nothing.
						// No need to hammer it.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					// Get track info from the file.
					pendingItem = item;
					TrackInfoTask.Listener onMetaReceived = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(FileInfo info) {
							Map m = new java.util.HashMap();
							m.put("FileInfo", info);
							// A null FileInfo goes to the failure path, which clears pendingItem
							// and still shows the item's own title and description.
							if (info != null) {
								onMetadataReceived(null, m);
							}
							else {
								onMetadataFailed(null, m);
							}
						}
						
						public void onMetadataReceived(TrackInfoTask task, Map metadata) {
							if ((metadata != null) && !metadata.isEmpty() && (trackInfoTask != null)) {
								trackInfoTask = null;
								ShoutcastInfo shoutcastInfo = null;
								if (metadata.containsKey(TrackInfoTask.KEY_SHOUTCAST_INFO)) {
									shoutcastInfo = (ShoutcastInfo) metadata.get(TrackInfoTask.KEY_SHOUTCAST_INFO);
								}
								if (shoutcastInfo == null) { shoutcastInfo = ShoutcastInfo.empty(); }
								showTrackInfo(item, shoutcastInfo);
							}
						}

						
						public void onMetadataFailed(TrackInfoTask task, Map metadata) {
							trackInfoTask = null;
							pendingItem = null;
							showTrackInfo(item, ShoutcastInfo.empty());
						}

						
						public void onMetadataTimedOut(TrackInfoTask task, Map metadata) {
							trackInfoTask = null;
							pendingItem = null;
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(onMetaReceived);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							// After recreation the list may still be loading; its folder is its id's first
							// segment.
							String folder = playlist != null ? playlist.folder : "Audio149062";
							// A non-empty folder is prefixed, so folder Audio149062 and uri
							// track.mp3 give Audio149062/track.mp3, the path passed to
							// AssetManager.openFd.
							if (folder != null && !"" .equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							task.execute(fd);
						}
						catch (IOException ex) {
							// If the asset cannot be opened, the dialog still opens with the
							// item's own data, posted to the main thread.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								final AudioItem finalItem = item;
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(finalItem, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else {
						FileMetadataTask task = new FileMetadataTask(onMetaReceived);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// Show an error.
				if (handler != null) {
					// Without a pending item only an error toast is shown.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio149062.this,
									R.string.error_getting_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the task and pending item at once, on whichever thread the callback used, then
		// does the dialog work on the main thread through handler.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Set the track info data for reuse elsewhere.
					String shoutcast = "";
					String trackName = "";
					String divider = System.getProperty("line.separator");
					// Stream info extends the title: with item title Radio and song title Song it
					// becomes Radio, two line separators, then Song; the stream block lists
					// status, current and unique listeners, peak, maximum and bitrate on separate
					// lines.
					if (info != null && info != ShoutcastInfo.empty()) {
						String serverName = info.getSongTitle();
						trackName = item.title;
						if (serverName.length() > 0) {
							trackName = trackName + divider + divider + serverName;
						}
						String statusValue = getString((info.online != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						shoutcast = statusValue + divider +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + divider +
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) + divider +
								getString(R.string.metadata_max_listeners,
										info.maxListeners) + divider +
								getString(R.string.metadata_bitrate,
										info.bitrate);
					}
					else {
						trackName = item.title;
					}
					// These fields feed onPrepareDialog for dialog 2 and are saved across
					// recreation; artist, album and year are blanked here, and the scroll offset
					// restarts at 0.
					trackInfoTitle = trackName;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo must be true before showDialog(2), since onPrepareDialog
					// fills the view only in that case.
					showDialog(2);
					differsFromLastFailed(item.uri);
				}
			});
		}
	}
}
