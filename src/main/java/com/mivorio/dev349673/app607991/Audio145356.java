/*
 * Activity screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with an AudioCacheService bound beside it for per-track cache state. The playlist
 * is either built at once from resource arrays or loaded and expanded by the
 * Audio145356_PlaylistManager service, whose results come back as local broadcasts. onStart binds
 * both services and registers three receivers, and onStop undoes all of that. Shuffle and repeat
 * modes are stored in shared preferences and pushed into both the screen's playlist and the
 * service's. Context-menu rows set ringtones through SetRingtoneService after permission checks,
 * share text, or fetch track details shown in a progress dialog and then an info dialog.
 */
package com.mivorio.dev349673.app607991;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own button clicks, and row clicks and context-menu calls from PlaylistAdapter;
 * refreshList passes this activity to the adapter in those roles.
 */
public class Audio145356 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Always yields "audio_event", because "Audio" lowercased is the same fixed string on each
	 * call.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId, and the share paths
	 * pass it to AppInfo.getAppName for the fallback share text.
	 */
	int appId = -1;
	private int toolbarColor;
	/**
	 * Holds a ringtone request while permission dialogs and results are pending: 1 ringtone, 2
	 * notification, 3 alarm, -1 none. The same number is used as the runtime-permission request
	 * code.
	 */
	private int pendingType = -1;
	/**
	 * Playlist row the pending ringtone request applies to, or -1; cleared together with
	 * pendingType once the request is done or refused.
	 */
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private Playlist currentPlaylist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int tintColor = -536870913;
	private int inactiveTintColor = -536870913;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	private String statusText;
	/**
	 * Set before bindService so that a second onStart, or playTrack, does not bind again while a
	 * connection is still on its way; onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheApi cacheApi;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private AudioCacheService audioCacheService;
	/**
	 * Cache-service counterparts of serviceBound and serviceBindRequested, kept by the same rules.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blinkTimer tick to toggle the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Started when the cache service connects and cancelled in onStop, so reconciliation never
	 * outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * View of the track-info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog shows; they are saved in onSaveInstanceState
	 * and read back in onCreate so the dialog can be rebuilt after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog is up; saved with the
	 * instance state so the fetch can restart after recreation, and cleared when a result arrives
	 * or the fetch is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata lookup returned null; isNewHtml compares against
	 * it so that stream is not queried again. Declared volatile so a write made on one thread is
	 * seen on others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the PlaylistManager (load, expand, save) instead of
	 * being built in place; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; refreshList or
	 * onServiceConnected consumes it once and resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, the first track is played once both the playlist and the service are ready;
	 * cleared after use and in onCreate.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, or when the refresh item was removed;
	 * startRefreshAnimation then records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
	 * it, and it is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Play and pause buttons are looked up once and cached; updatePlayControls keeps exactly one
	 * of them visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private static boolean isVerboseLogging() {
		return false;
	}

	/**
	 * Its false result is what onServiceConnected passes to audioService.setAutoStart.
	 */
	private static boolean isCachingSupported() {
		return false;
	}

	private static boolean shouldRefreshOnPlay() {
		return true;
	}

	private static boolean shouldShowNowPlayingText() {
		return true;
	}

	/**
	 * Formats a position in the same units as the seek bar's progress, which come from the
	 * service's getPosition.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Builds the share text: the title, then album, artist and year in parentheses when present,
	 * then the uri for url items. Title "Song", album "Live", year "1999" and no artist give "Song
	 * (Live, 1999)". With no title only the uri is used. A non-empty result is passed through
	 * R.string.listening_to; otherwise an empty string is returned.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String extra = title + " (";
					if (hasAlbum) {
						extra += album;
						// Artist is joined after the album here; without an album the next branch
						// starts with the artist, so the text never opens with a comma, e.g.
						// artist "Band" and year "2001" give "Song (Band, 2001)".
						if (hasArtist) {
							extra += ", " + artist;
						}
						if (hasYear) {
							extra = extra + ", " + year;
						}
					} else if (hasArtist) {
						extra += artist;
						if (hasYear) {
							extra = extra + ", " + year;
						}
					} else if (hasYear) {
						extra = extra + year;
					}
					extra += ")";
					title = extra;
				}
				// For remote items the uri follows the title after a space, e.g. "Song (Live,
				// 1999) " plus the stream uri.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				result = title;
			} else {
				String uriString = audioItem.uri;
				if ((uriString != null) && (uriString.length() > 0)) {
					result = audioItem.uri;
				}
			}
		}
		// An empty result stays empty instead of being wrapped, so the share handlers can see the
		// length 0 and fall back to the app name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Only a fully mounted state counts; a read-only mount or a missing card gives false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Callers reach this only after canWriteSettings passed. Without storage permission it either
	 * explains first and then asks, or asks at once, using the type as the request code so
	 * onRequestPermissionsResult can map the answer back; with permission it sets the sound
	 * immediately.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio145356.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							// showConfirmDialog gives this one listener to both buttons, so
							// pressing Cancel arrives here and drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					// Back press or a tap outside the dialog also drops the pending request.
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the menu's type numbers to RingtoneManager constants; any other number does
			// nothing but still clears the pending state below.
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;

			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than the given age; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 * onCreate passes 86400000 ms, which is 24 hours, or 0 when the track-info dialog was open or
	 * pending.
	 */
	private void startPlaylistLoad(final long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.action.LOAD", null, this,
			Audio145356_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio145356_playlist.json");
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Finishes a live-stream info fetch. The task fields are cleared first so a late cancel of the
	 * progress dialog finds nothing to cancel, and the dialog work is posted to the handler, which
	 * was created on the thread that built the activity.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		gettingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Removes the progress dialog entirely, so the next showDialog(3) builds it
					// again and onPrepareDialog starts a fresh fetch.
					removeDialog(3);
					// Streams give no artist, album or year, so these stay empty and the info
					// dialog hides those sections.
					String artist = ""; // NON-NLS
					String album = ""; // NON-NLS
					String year = ""; // NON-NLS
					String shoutcast = ""; // NON-NLS
					// Only real metadata fills the listener section; a null result or the empty()
					// instance shows the item title alone.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						final String line = System.getProperty("line.separator");
						// Item title "Radio" with song title "Tune" gives "Radio", two line
						// breaks, then "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + line + line + info.getSongTitle()
							: item.title;
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline);
						shoutcast += line;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners);
						shoutcast += line;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += line;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += line;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL restores the plain icon with the inactive tint; SHUFFLE keeps the current icon
	 * and switches to the active tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int filterColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = inactiveTintColor;
					break;
				case SHUFFLE:
					filterColor = tintColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's playlist, redraws the
	 * indicator and stores the mode name under "PLAYLIST_MODE". The toast is shown only for
	 * non-empty text, so the menu paths pass null to stay quiet.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds the same tracks as currentPlaylist, that list was
				// shuffled just above, so a second shuffle is skipped.
				if ((currentPlaylist == null) || !servicePlaylist.hasSameTracks(currentPlaylist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is in place before
				// getShuffleMode next reads it.
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK get the active tint and their own icons; OFF gets the plain icon
	 * with the inactive tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int filterColor = inactiveTintColor;
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					filterColor = tintColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = tintColor;
					break;
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = inactiveTintColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter while the playlist field is set directly; the
	 * name is stored under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * The one click listener serves both buttons and must tell them apart by the which argument;
	 * the cancel listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(final String message,
		DialogInterface.OnClickListener positiveOnClickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveOnClickListener)
			.setNegativeButton(android.R.string.cancel, positiveOnClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Playing is forced to false unless the service is playing this screen's playlist, so another
	 * list playing still shows the play button here.
	 */
	private void updatePlayControls(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks
	 * that the cache service's path for the name exists on disk.
	 */
	private boolean isCachedFileExisting(final String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			(new File(audioCacheService.getItemPath(fileName))).exists();
	}

	private boolean isNewHtml(final String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request, then on OK opens the system write-settings screen for this package with
	 * request code 50; onActivityResult checks the grant and continues with the stored type and
	 * row.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri appUri = Uri.parse("package:com.mivorio.dev349673.app607991"); // NON-NLS
						goToSettings.setData(appUri);
						startActivityForResult(goToSettings, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Keeps the service's playlist in step with a newly loaded one, carrying over the current track.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// With no service or no new playlist nothing happens at all, not even setPlaylist.
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				// When the service's list is neither the old screen list nor the same as the new
				// one, the service is playing some other list and is left alone by returning
				// early.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's own index is trusted only when its item is the one actually
					// playing; otherwise the playing item is looked up in the new list, first as
					// an item and then by uri, e.g. a track moved from row 3 to row 5 is found at
					// 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							trackIndex = playlist.indexOf(nowPlaying);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(nowPlaying.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// A -1 or out-of-range index leaves the new list's current index unchanged.
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// Carries the service's playing, paused or stopped state into the new list so rows
				// draw it correctly.
				playlist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no list or its list matched; the new list replaces it
			// and startIndex is reset.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Before API 23 no runtime grant is needed to write system settings, so the result is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * One Toast is reused and its text replaced, so quick repeated toggles update a single message
	 * instead of queueing several.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * textColor -1 means the swatch supplied no colour, so the active tint comes from the toolbar
	 * theme's primary colour; if that theme attribute is 0 the previous tint stays. The inactive
	 * tint is the theme's secondary colour for that tint, and both are then applied to the control
	 * views.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			tintColor = textColor;
		}
		inactiveTintColor = tintColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), tintColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Request code 50 is the write-settings screen. The ringtone request resumes only when
	 * permission now holds and both a type and a row are pending; a refusal drops the request.
	 * Every code still reaches super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1) {
						if (pendingTrackIndex != -1) {
							setRingtoneWithPermission(pendingType, pendingTrackIndex);
						}
					}
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A background of -1 means no colour, so the controls' background is left alone; the text
	 * colour is always applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Checks storage, playlist, row and stream type, then hands the item, its folder and the sound
	 * type to SetRingtoneService; SetRingtoneReceiver reports the outcome. Each failure shows one
	 * long toast.
	 */
	private void setRingtone(final int trackIndex, final int type) {
		if (isExternalStorageMounted()) {
			int toastMessageId = 0;
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (!audioItem.source.isLive()) {
						// A device without telephony may still set notification and alarm sounds,
						// but a ringtone request gets the "unable on wifi" message.
						if (isPhoneDevice() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
							intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							toastMessageId = R.string.unable_to_set_ringtone_on_wifi;
						}
					} else {
						// The live-stream message carries the sound type's name, so it is shown
						// here and the method returns before the generic toast code.
						String typeName = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					toastMessageId = R.string.error_could_not_get_selected_item;
				}
			} else {
				toastMessageId = R.string.error_no_playlist;
			}
			if (toastMessageId != 0) {
				Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private TextView currentTimeView;

	private TextView totalTimeView;

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Play hands currentPlaylist to the service and asks for its current index, or 0 with no
	 * playlist. Previous and next go to the service only when it is playing this list; otherwise
	 * they just move the selection in the screen's playlist and redraw the rows.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", currentPlaylist != null
						? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so one tap always toggles between
				// the two.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
				// to OFF, each with its own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// do nothing
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of those constants.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int typeNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType)); // NON-NLS
		}
		return getString(typeNameId);
	}

	/**
	 * broadcastManager must be ready before onStart registers receivers. The rest wires the
	 * controls, restores saved dialog and refresh state, reads the autoplay extra, and then either
	 * starts a playlist load, builds the list in place, or waits for a load already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio145356_activity_title);
		// The controls stub is swapped for the music_controls layout; NO_ID keeps the id given
		// inside that layout instead of assigning a new one.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View layout = musicControls.inflate();
			if (layout == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Not null-checked, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appId == -1) {
			appId = AppInfo.getThemeId(this);
		}
		// This local is true also when a fetch was pending, so such a recreation loads the
		// playlist with age 0 instead of one day.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			// Bundle keys here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); // NON-NLS
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); // NON-NLS
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo"); // NON-NLS
			if (gettingTrackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); // NON-NLS
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); // NON-NLS
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); // NON-NLS
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); // NON-NLS
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); // NON-NLS
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); // NON-NLS
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); // NON-NLS
			statusText = savedInstanceState.getString("StatusText"); // NON-NLS
			// Puts the saved status line back into the title view before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is idle, an expandable playlist is loaded through it and the refresh
		// action is shown; otherwise the list is built at once from the resource arrays with the
		// stored modes and displayed.
		if (!Audio145356_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio145356_track_types,
				R.array.Audio145356_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				startPlaylistLoad((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio145356/playlist_1";
				expander = expander.withResources(this, R.array.Audio145356_track_files,
					R.array.Audio145356_track_titles,
					R.array.Audio145356_track_descriptions,
					R.array.Audio145356_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				currentPlaylist = expander.build();
				refreshList();
			}
		} else {
			// The manager is already busy, for example after a rotation. A fresh launch computes
			// the flags here while a recreation takes them from the bundle, and the finished
			// result comes through the receiver registered in onStart.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio145356_track_types,
					R.array.Audio145356_track_files);
			}
			if (Audio145356_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Uses the theme's tint until onToolbarSwatchReady supplies real colours.
		applyToolbarColor(-1);
	}

	private TextView trackTitleView;

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is kept even when the view is missing, so it can be saved and compared with the
	 * no-track text later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Dialog 2 shows the track info and keeps its view in trackInfoView; its OK and cancel clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * running task and removes the dialog, so the next request builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog result = null;
		switch (dialogId) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, final int which) {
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
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialogInterface) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(dialogId);
				break;
		}
		return result;
	}

	/**
	 * True only when both the service and a playlist exist and the service holds this same list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (currentPlaylist != null) &&
			currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each menu item's id is the row position and its group id is the action: 6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share; onContextItemSelected decodes them. The ringtone entry
	 * needs a phone device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(position))) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager is treated as a phone; only an explicit PHONE_TYPE_NONE counts as
	 * a non-phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Reconciles cache entries with the cache settings and with what the service is playing, on a
	 * background thread. activity must be set before execute, as cacheServiceConnection does. The
	 * result is true when any entry changed, which makes onPostExecute redraw the list.
	 */
	@SuppressWarnings("deprecation")
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio145356 activity;

		@Override
		protected Boolean doInBackground(final Void... params) {
			boolean result = false;
			Playlist currentPlaylist = activity.currentPlaylist;
			AudioService audioService = activity.audioService;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean cacheItems = CacheSettings.isCacheEnabled();
				boolean allowDownloads = CacheSettings.isAutoDownload();
				if (audioService != null) {
					boolean playlistIsPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When another list is playing, items are compared against an empty item
					// instead of the service's current one.
					AudioItem nowPlayingItem = playlistIsPlaying ? audioService
						.getCurrentItem() : AudioItem.empty();
					int cnt = currentPlaylist.size();
					// The loop checks isCancelled on each step, so cancel(true) in onStop ends it
					// between items.
					for (int i = 0; (i < cnt) && !isCancelled(); ++i) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							boolean isNowPlaying = audioItem.isSameAs(nowPlayingItem);
							if (activity.audioCacheService.hasItem(uriString)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
								// Fix items whose cache state no longer matches the cache settings.
								if (cacheItem.pinned) {	// Pinned
									// A pinned entry loses its pin when caching is off or its file
									// is gone from disk.
									if (!(cacheItems && activity.isCachedFileExisting(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(uriString, false);
										result = true;
									}
								} else switch (cacheItem.state) {
									case DOWNLOADED:
										// A downloaded, unpinned entry is pinned when caching is
										// on and the file exists; otherwise it is reset to NONE.
										// Either way it counts as a change.
										if (cacheItems && activity.isCachedFileExisting(cacheItem.fileName)) {
											activity.audioCacheService.setItemPinned(uriString, true);
										} else {
											activity.audioCacheService.setItemState(uriString,
												CacheItem.CacheState.NONE);
										}
										result = true;
										break;
									default:	// Do nothing.
										break;
								}
								switch (cacheItem.state) {
									case QUEUED:
										// If downloads are allowed, start downloading queued items.
										if (allowDownloads) {
											if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
												activity.audioCacheService.downloadIfAbsent(audioItem.uri);
											}
										}
										break;
									case PLAYING:
									case STREAMING:
										// Update any cache item with a state that shouldn't be here.
										if (!playlistIsPlaying || !isNowPlaying) {
											activity.audioCacheService.setItemState(uriString,
												CacheItem.CacheState.STOPPED);
											result = true;
										}
										break;
									default:
										break;
								}
							}
							// If the current state of this item is incompatible with the audio service's
							// state for that item, fix it.
							if (playlistIsPlaying && isNowPlaying) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState newState = audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setItemState(uriString, newState);
									result = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {	// no audio service
					// Without a service only the pin and downloaded fixes run, since nothing can
					// be playing.
					int cnt = currentPlaylist.size();
					for (int i = 0; (i < cnt) && !isCancelled(); ++i) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							if (activity.audioCacheService.hasItem(uriString)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
								if (cacheItem.pinned) {
									if (!(cacheItems && activity.isCachedFileExisting(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(uriString, false);
										result = true;
									}
								} else switch (cacheItem.state) {
									case DOWNLOADED:
										if (cacheItems && activity.isCachedFileExisting(cacheItem.fileName)) {
											activity.audioCacheService.setItemPinned(uriString, true);
										} else {
											activity.audioCacheService.setItemState(uriString,
												CacheItem.CacheState.NONE);
										}
										result = true;
										break;
									default:	// Do nothing.
										break;
								}
							}
						}
					}
				}
			} else if (currentPlaylist != null) {	// no cache service
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task leaves the list as it is; onStop cancels it while the screen goes
			// away.
			if (!isCancelled()) {
				if (result && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			isCachingSupported();
		}
	}

	/**
	 * Saves the scroll position every time the screen leaves the foreground, so refreshList can
	 * restore it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * This named file holds the shuffle and repeat modes; the scroll position goes to the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", MODE_PRIVATE); // NON-NLS
	}

	/**
	 * loadRepeatMode gives null only when preferences are unavailable, otherwise the stored mode
	 * or OFF, so the fallbacks to playlist and service apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same order of sources as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			result = Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// A stored name that is not a ShuffleMode constant makes valueOf throw
			// IllegalArgumentException.
			result = Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With nothing saved the list scrolls to row 0.
			final int listIndex = prefs.getInt("listIndex", 0); // NON-NLS
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// When no row is fully visible, for example an empty list, NO_POSITION is saved as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex); // NON-NLS
					if (currentPlaylist != null) {
						// The playlist's playback state name and current index are stored
						// alongside the scroll position.
						editor.putString("playerState", currentPlaylist.playbackState.name()); // NON-NLS
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex()); // NON-NLS
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar if onStop cleared it, then zeroes it and the current time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Dialog 2 fills each section and shows a section's heading, line and text only when its value
	 * is non-empty. Dialog 3 starts the fetch: live streams query stream metadata, assets are read
	 * through a file descriptor, and other items by uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the "no title" text instead of a blank
						// line.
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View headerLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.album_heading);
					headerLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.year_heading);
					headerLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.description_heading);
					headerLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog is laid out;
								// scrolling earlier would be lost.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						// A stream that failed before skips the query and shows empty info at
						// once.
						if (isNewHtml(item.uri)) {
							gettingTrackInfoItem = item;
							StreamMetadataListener streamListener = new StreamMetadataListener() {

								@Override
								public void onResult(ShoutcastInfo info) {
									// A null result marks this uri as bad so later requests skip
									// the query.
									if (info == null) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, info);
								}
							};
							StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						gettingTrackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(FileInfo i) {
								// A null FileInfo becomes the empty one, so the call below always
								// gets field values; a missing title falls back to the item's
								// title.
								FileInfo f = i != null ? i : FileInfo.empty();
								onTrackInfo(f.title, f.album, f.artist, f.year);
							}

							
							public void onTrackInfo(final String title, final String album, final String artist,
								final String year) {
								// Dialog changes are posted to the handler so they run on the
								// thread that owns the activity's dialogs.
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										trackInfoTask = null;
										gettingTrackInfoItem = null;
										trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String assetName = item.uri;
								// After recreation the list may still be loading; its folder is its id's first
								// segment.
								String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio145356";
								// A non-empty folder prefixes the asset name, e.g. "clip.mp3" in
								// folder "Audio145356" opens "Audio145356/clip.mp3".
								if ((folder != null) && !"".equals(folder)) {
									assetName = folder + "/" + assetName; // NON-NLS
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				} else {
					// No item to fetch; removal is posted because the dialog is still being shown
					// inside this call.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat radio items that match the stored modes each time the menu
		// opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						break;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission, and the row
	 * comes from pendingTrackIndex; a denial does nothing. The pending request is cleared after
	 * every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only managed playlists react: an EXPANDED status expands again, a SAVED status loads the
	 * file with 86400000 ms (24 hours) as maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio145356_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem); // NON-NLS
		}
		outState.putString("LastBad7Html", lastBadHtml); // NON-NLS
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); // NON-NLS
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset is not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); // NON-NLS
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); // NON-NLS
		outState.putString("TrackInfoAlbum", trackInfoAlbum); // NON-NLS
		outState.putString("TrackInfoArtist", trackInfoArtist); // NON-NLS
		outState.putString("TrackInfoYear", trackInfoYear); // NON-NLS
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); // NON-NLS
		outState.putString("TrackInfoDescription", trackInfoDescription); // NON-NLS
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText); // NON-NLS
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Starts blinking the current time; the service callbacks and receivers call this while
	 * playback is paused.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Needs the time view as well, and makes it visible again so a stop mid-blink does not leave
	 * the time hidden.
	 */
	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The playlist travels through the static setter, not the intent, so it is set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.action.SAVE", null, this,
			Audio145356_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio145356_playlist.json");
		Audio145356_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds both services unless bound or already requested, registers the three receivers on the
	 * local broadcast manager, and draws the player in its idle state until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Saves a managed playlist unless the manager is busy, cancels the cache sync, unbinds both
	 * services and unregisters all three receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistIsExpandable) {
			if (!Audio145356_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes them be looked up again; with seekBar null, a pending
		// progressRunnable stops rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		// The blink restarts from onServiceConnected when the screen starts again while paused.
		stopBlink();
		stopRefreshAnimation();
	}

	/**
	 * Reports SetRingtoneService results; a missing type extra defaults to TYPE_RINGTONE so
	 * getRingtoneTypeName does not throw.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
				int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
				Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			} else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reacts to PlaylistManager results: a loaded or expanded list replaces currentPlaylist, gets
	 * the stored modes and is synced to the service; a list that could not be loaded is expanded
	 * from resources instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be worked out before currentPlaylist is replaced, because it compares the
				// service's list with the old screen list. It can only become true when
				// audioService is non-null, which the later calls rely on.
				boolean shouldRestartPlayback = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					shouldRestartPlayback = (servicePlaylist == null) || servicePlaylist.isSameAs(currentPlaylist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio145356_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					// Writes the loaded list back to its file after the modes were applied.
					savePlaylistFile();
					if (shouldRestartPlayback) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					shouldRefreshOnPlay();
					refreshPlayerUi();
					isVerboseLogging();
					if ((audioService != null) && isPlayingCurrentPlaylist() &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlink();
					}
					isCachingSupported();
				}
			} else if ("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// Same steps as a load but without saving, since the EXPAND request already asks
				// the manager to save.
				boolean shouldRestartPlayback = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					shouldRestartPlayback = (servicePlaylist == null) || servicePlaylist.isSameAs(currentPlaylist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio145356_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					if (shouldRestartPlayback) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					isCachingSupported();
				}
				// Stops the refresh animation even when no playlist came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
				// do nothing
			} else if ("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Handles service broadcasts only while the service plays this screen's list, so another
	 * list's state never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
				intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayControls(false);
						stopBlink();
						// Clears the title on stop unless it already shows the no-track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						shouldRefreshOnPlay();
						refreshPlayerUi();
						updatePlayControls(true);
						stopBlink();
						break;
					case Paused:
						updatePlayControls(false);
						startBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				} else {
					isVerboseLogging();
				}
			} else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				shouldShowNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text; a non-empty text is blanked when the
				// service is stopped and the title is not already the no-track text.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action. Handled groups set result to
	 * true even when nothing could be done, so only unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean result = false;
		if (position != -1) {
			int groupId = item.getGroupId();
			// Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
			// for that item.
			if (groupId == 6) {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				result = true;
			} else {
				Intent intent = null;
				switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							// The write-settings grant is checked first; without it the user is
							// sent to system settings and the request resumes in onActivityResult.
							if (canWriteSettings()) {
								setRingtoneWithPermission(1, position);
							} else {
								requestWriteSettingsPermission(1, position);
							}
						}
						result = true;
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(2, position);
							} else {
								requestWriteSettingsPermission(2, position);
							}
						}
						result = true;
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(3, position);
							} else {
								requestWriteSettingsPermission(3, position);
							}
						}
						result = true;
						break;
					case 4:
						if (shareEnabled) {
							int errorId = 0;
							if (currentPlaylist != null) {
								AudioItem audioItem = currentPlaylist.getItem(position);
								if (audioItem != null) {
									String nowPlaying = getNowPlayingText(audioItem);
									// An item with neither title nor uri falls back to "listening
									// to" plus the app name.
									if (nowPlaying.length() == 0) {
										String appName = AppInfo.getAppName(this, appId);
										nowPlaying = getString(R.string.listening_to, appName);
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
								} else {
									errorId = R.string.error_could_not_get_selected_item;
								}
							} else {
								errorId = R.string.error_no_playlist;
							}
							if (errorId != 0) {
								Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						result = true;
						break;
					// Downloads the track and plays it when done: the play intent carries the row,
					// playlist id, manager prefix, title and a pending reload of the playlist
					// file. The cache service gets it directly when bound, otherwise through a
					// DOWNLOAD intent.
					case 11:
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(position);
							if (audioItem != null) {
								if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
									// A fresh request code from IdGenerator keeps this
									// PendingIntent from matching, and so replacing, another one
									// built with the same code.
									int requestCode = IdGenerator.next();
									Playlist playlist = currentPlaylist;
									String title = audioItem.title;
									Intent playIntent = new Intent(
										"com.mivorio.dev349673.app607991.audio.action.PLAY",
										null,
										this,
										AudioService.class
									);
									playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
									playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
									if (playlist != null) {
										playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID",
											playlist.id);
									}
									playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
										Audio145356_PlaylistManager.getActionPrefix());
									if ((title != null) && !title.isEmpty()) {
										playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
									}
									Intent loadIntent = Audio145356_PlaylistManager.createLoadIntent(this,
										"Audio145356_playlist.json");
									playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
									PendingIntent playPending = PendingIntent.getService(this,
										requestCode, playIntent, 0);
									if (playPending != null) {
										if (audioCacheService != null) {
											audioCacheService.download(audioItem.uri, false, true, playPending);
										} else {
											Intent downloadIntent = new Intent(
												"com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class
											);
											downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI",
												audioItem.uri);
											downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT",
												playPending);
											startService(downloadIntent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						result = true;
						break;
					// Queues a download without playback; live and non-downloadable items are
					// ignored.
					case 12:
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(position);
							if (audioItem != null) {
								if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
									if (audioCacheService != null) {
										audioCacheService.downloadIfAbsent(audioItem.uri);
									} else {
										intent = new Intent(
											"com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
										);
										intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
						result = true;
						break;
					case 13:
						if ((currentPlaylist != null) && (audioCacheService != null)) {
							AudioItem audioItem = currentPlaylist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						result = true;
						break;
					case 14:
					case 15:
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						result = true;
						break;
					// Pause and stop act only when the row is the current track of the list the
					// service is playing.
					case 16:
						if ((audioService != null) && (currentPlaylist != null) &&
							currentPlaylist.isSameAs(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent2 = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
							startService(intent2);
						}
						result = true;
						break;
					case 17:
						if ((audioService != null) && (currentPlaylist != null) &&
							currentPlaylist.isSameAs(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent2 = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
							startService(intent2);
						}
						result = true;
						break;
					// For the playing row it seeks to 0 and zeroes the cached size; for another
					// row it only zeroes the size, and only when the cache service is bound.
					case 18:
						if ((audioService != null) && (currentPlaylist != null)) {
							boolean updated = false;
							if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
								currentPlaylist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemSize(currentPlaylist.getUri(position), 0);
								}
								updated = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemSize(currentPlaylist.getUri(position), 0);
								updated = true;
							}
							if (updated) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						result = true;
						break;
					// Deletes the cached copy directly when bound, else through a DELETE intent to
					// the cache service.
					case 19:
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(position);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteItem(audioItem.uri);
								} else {
									intent = new Intent(
										"com.mivorio.dev349673.app607991.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}
						result = true;
						break;
					default:
						break;
				}
			}
		}
		if (!result) {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Shows share as an always-visible action. The refresh item is kept only when
	 * needRefreshAction is set, and a refresh started before the menu existed begins animating
	 * now.
	 */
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
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Share prefers the service's now-playing text, skipping the no-track text, plus the uri for
	 * remote items; without a service track it uses the playlist's selected item, and with nothing
	 * at all the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlaying = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
						!title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += audioItem.uri;
						}
					}
				} else {
					if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
						nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0) {
					String appName = AppInfo.getAppName(this, appId);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				result = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle items leave result false, so super also receives them.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				// Repeat items need a playlist; without one the selection falls through to super.
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent2);
				}
				result = true;
				break;
			default:
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * With the service playing this list the seek bar is enabled and set from the service's
	 * position and duration, where -1 means unknown and shows "0:00"; otherwise every control is
	 * reset to idle.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached yet, none was set, or it
					// shows the no-track text, so an error message from the service stays.
					if ((trackTitleView == null) || (statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					String timeStr;
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						timeStr = TimeFormatter.format(seekPos);
					} else {
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTime(timeStr);
					seekPos = audioService.getDuration();
					if (seekPos != -1) {
						timeStr = TimeFormatter.format(seekPos);
					} else {
						timeStr = "0:00";
					}
					setTotalTime(timeStr);
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress updates while the service is playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress,
						final boolean fromUser) {
						// Only user drags seek, and only while the service plays this list; the
						// time label follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
						// do nothing
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
						// do nothing
					}
				});
				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Selects the row first, then reads the item through the adapter, so nothing plays until
	 * refreshList has set an adapter. Without a bound service the same intent is used to bind, and
	 * the connection callback refreshes the player.
	 */
	private void playTrack(final int trackIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so refreshPlayerUi looks up the title view again and replaces the title with
			// the new track's text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private SeekBar seekBar;

	/**
	 * Updates the seek bar and time label from the service and reposts itself every 1000 ms while
	 * the service is playing; a null seekBar ends the cycle.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					String timeStr;
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						timeStr = formatTime(seekPos);
					} else {
						seekBar.setProgress(seekPos);
						timeStr = "0:00";
					}
					setCurrentTime(timeStr);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
					return;
				}
				isVerboseLogging();
			}
		}
	};

	/**
	 * The adapter is created once and later just given the new playlist; then the saved scroll is
	 * restored and a pending autoplay runs.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				currentPlaylist, R.layout.audio_list_row_audio145356));
		} else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();
		if ((currentPlaylist != null) && (audioService != null)) {
			// The intent's track plays only when the service is stopped, or paused on another
			// list; a playing service is left alone, and the request is dropped either way.
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Gives the manager a playlist shell carrying the key and current modes, then asks it to
	 * expand the resource arrays and save the result; PLAYLIST_EXPANDED or ERROR ends the refresh
	 * animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio145356.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio145356_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio145356/playlist_1";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio145356_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio145356_track_files);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio145356_track_titles);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio145356_track_descriptions);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio145356_track_types);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio145356_playlist.json");
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Without the menu item yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio145356_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Cancels any info fetch so its callbacks do not show dialogs on a destroyed screen, and drops
	 * the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cast the IBinder and get the AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			isVerboseLogging();
			// A reconnect while paused resumes the blinking time that onStop stopped.
			if ((audioService != null) && isPlayingCurrentPlaylist() &&
				(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlink();
			}
			if ((currentPlaylist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// When the service already holds this list, the screen adopts the service's
					// object so both see the same current index and state.
					if (currentPlaylist.isSameAs(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(isCachingSupported());
						isCachingSupported();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service list is filled with the screen's list so play
					// and next act on it.
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoStart(isCachingSupported());
				}
				isCachingSupported();
				// An intent track starts here unless the player already holds this list and is not
				// stopped. The first-track autoplay starts without the stopped-or-paused check that
				// refreshList applies.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || !currentPlaylist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Each tick toggles the current-time view between visible and invisible; nothing changes until
	 * that view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Points the cache service at its data files, then starts a fresh CacheSyncTask bound to
		// this activity to reconcile entries with the settings.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio145356_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio145356.this;
			cacheSyncTask.execute();
			isCachingSupported();
		}

		// Only the bound flag and cacheApi are cleared; audioCacheService keeps its last value.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheApi = null;
			isCachingSupported();
		}
	};
}
