/*
 * An Android screen that shows one fixed audio playlist with play, pause, previous, next, shuffle
 * and repeat controls and a seek bar. In onStart it binds to the playback service and the cache
 * service and registers local broadcast receivers; onStop undoes all of these. The playlist is
 * built directly from resource arrays, or for an expandable list it is loaded, expanded and saved
 * by the playlist manager service, which replies through PlaylistManagerReceiver. The activity's
 * playlist and the service's playlist are reconciled whenever either side changes, and shuffle and
 * repeat choices are persisted in named preferences. Context menu actions set sounds after
 * permission checks, share a track, fetch track details in a background task, and drive the cache
 * service.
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
 * Implements the button click listener and the adapter's row click and context menu callbacks, so
 * every control and playlist row routes its events back through this one activity.
 */
public class Audio150214 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Key in the activity's own getPreferences file for the index of the first fully visible row.
	 * saveScrollPosition writes it and refreshPlaylistView reads it back through
	 * restoreScrollPosition.
	 */
	private static final String 	SCROLL_POSITION_KEY = 								"listIndex";

	/**
	 * Named preferences file that getPreferences2 opens to persist shuffle and repeat modes. It is
	 * separate from the getPreferences file that holds the scroll position.
	 */
	private static final String 						PREFS_NAME = 					"com.mivorio.dev349673.app607991." +
																						"AudioActivity";
	private static final String 						PREF_PLAYLIST_MODE = 			"PLAYLIST_MODE";
	private static final String 						PREF_REPEAT_MODE = 				"REPEAT_MODE";
	/**
	 * File name passed to the playlist manager for load, save and expand requests, so all three
	 * act on the same stored copy.
	 */
	private static final String 						PLAYLIST_FILENAME = 			"Audio150214_playlist.json";

	/**
	 * Dialog ids for showDialog. TRACKINFO_DIALOG shows the gathered details; GET_TRACKINFO_DIALOG
	 * is the progress dialog shown while they are fetched.
	 */
	private static final int							TRACKINFO_DIALOG = 				2;
	private static final int							GET_TRACKINFO_DIALOG = 			3;

	private static boolean 									firstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker for isParentReachable.
	 */
	private static ParentChecker 				parentChecker = new ParentChecker();

	private int									toolbarColor;

	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null before the
	 * first connection, which is why nearly every use is null-checked.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and cacheBindRequested together stop onStart from binding twice, and let onStop
	 * unbind even when the connection callback has not arrived yet.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created on every cache connection and cancelled in onStop.
	 */
	private Audio150214.CacheSyncTask cacheTask;

	private View trackInfoDialogView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose details are being fetched. It is saved in the instance state and restored in
	 * onCreate, where a non-null value keeps the playlist load's max age at 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running details task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata fetch returned null. isNewHtml compares against
	 * it so the same stream is not fetched again. It is volatile so that a write from a task
	 * callback on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager (load, expand, save) instead of being
	 * built straight from resources. It also gates saving in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first refreshPlaylistView or service connection that has both a playlist and
	 * a service plays track 0. The flag is then cleared.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView				recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the refresh menu item, if present. progressRunning records a progress request
	 * that arrived while the item did not exist, so onCreateOptionsMenu can replay it.
	 * needRefreshAction decides whether the item stays in the menu. Both flags survive recreation
	 * through the instance state.
	 */
	private MenuItem refreshItem;
	private boolean progressRunning;
	private boolean needRefreshAction;
	/**
	 * True while the details dialog should be shown. It is set by the details callbacks, cleared
	 * by the dialog's OK and cancel handlers, and saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	private CacheApi bindingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Theme id from AppInfo, passed to getAppName for the fallback share text. -1 means it has not
	 * been read yet.
	 */
	int listeningHint = -1;
	/**
	 * Remembers which sound kind (1 ringtone, 2 notification, 3 alarm) and which row are waiting
	 * on a permission step. -1 means none is pending, and both are reset after every outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls. applyThemeColors overwrites both in onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int activeColor = 								0xdfffffff;
	private int inactiveColor = 							0xdfffffff;
	/**
	 * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
	 * is called, so onStart does not bind again and onStop knows to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These gate which context menu entries are added and which selected actions run.
	 * allowShareAction gates the share item in the options menu.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean allowShareAction = true;
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is being constructed, so it posts to the UI thread. Task
	 * callbacks use it to change dialogs safely.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" intent extra, or -1 if there is none. Whichever of
	 * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
	 * it, and it is reset to -1 so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to the playback service. It reconciles playlists, applies a pending auto-play and
	 * refreshes the controls once the service is available.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds only a reference to the service, and get() may return null. That is
			// why audioService is checked again below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// update the UI
			updateSeekBar();

			// onStop stops the blink, so it is restarted here when the service is paused on this
			// playlist.
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			// If the service has no tracks, it is given this playlist without auto-starting. If it
			// already holds an equal playlist, the activity adopts the service's instance so both
			// share one current index and state, and the adapter is pointed at it.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The pending track plays only when the service is stopped or holds a different
				// playlist, so a track of this playlist that is already playing is not restarted.
				// The request is cleared either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Mode icons are refreshed last because getShuffleMode and getRepeatMode may fall back
			// to the service that has only just connected.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. It names the cache files and then starts a fresh
	 * CacheSyncTask that reconciles cache entries with this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio150214_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio150214.this;
			cacheTask.execute();
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			bindingTask = null;
		}
	};

	/**
	 * Receives playback broadcasts. Every one is ignored unless the service is playing this
	 * activity's playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
				intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						// Stopped resets the position to 0:00, shows the play button and stops the
						// blink. The title is cleared unless it already shows the no-track text.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						showCurrentTimeView();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused blinks the current time instead of resetting it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Preparing takes the title from the service and resets the position, since a
					// new track is starting.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each row shows its new play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra uses the same units as the seek bar's max, which
				// updateSeekBar sets from the service's duration.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String currentTime = TimeFormatter.format(position);
					setCurrentTime(currentTime);
				}
			} else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While stopped, a title showing
				// anything else is blanked to "" instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns results from SetRingtoneService into toasts. getRingtoneTypeName throws for any type
	 * other than ringtone, notification or alarm.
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
	 * Handles replies from the playlist manager service about loading, expanding, saving and
	 * errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean playlistChanged = false;

			if ("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				playlistChanged = true;
				// playlistChanged stays true only when the service exists and either has no
				// playlist or holds one equal to the old activity playlist. For example, a service
				// playing another screen's list is left alone.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					playlistChanged = false;
				}
				// Modes are read before the playlist is replaced so the persisted choices are
				// copied onto the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through a static current playlist, not through
				// the broadcast extras.
				Playlist newPlaylist = Audio150214_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					Playlist.ShuffleMode shuffleMode1 = getShuffleMode();
					updateShuffleIcon(shuffleMode1);
					Playlist.RepeatMode repeatMode1 = getRepeatMode();
					updateRepeatIcon(repeatMode1);
					// The freshly loaded playlist is saved straight back through the manager.
					savePlaylist();

					// A second hand-over resets startIndex to 0 after syncServicePlaylist.
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved copy exists, the playlist is rebuilt from resources by
				// expanding it, which shows refresh progress.
				expandPlaylist();
			} else if ("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as for a load, but without saving here, because
				// expandPlaylist asks the manager to save after expanding.
				playlistChanged = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					playlistChanged = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio150214_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					Playlist.ShuffleMode shuffleMode1 = getShuffleMode();
					updateShuffleIcon(shuffleMode1);
					Playlist.RepeatMode repeatMode1 = getRepeatMode();
					updateRepeatIcon(repeatMode1);

					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshProgress();
			} else if ("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus, and valueOf throws on an unknown name.
				// Only ERROR_EXPANDING stops the refresh progress.
				String originalStatus = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
				if (originalStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(originalStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Sets up the controls and list, restores saved dialog and status state, and chooses where the
	 * playlist comes from. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio150214_activity_title);
		// The stub is replaced by the controls layout. NO_ID keeps the inflated root's own id
		// instead of assigning a new one.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The -1 check keeps an already read theme id.
		if (listeningHint == -1) {
			listeningHint = AppInfo.getThemeId(this);
		}
		boolean showTrackInfoDialog = false;
		// A restored pendingItem means a details fetch was under way, so showTrackInfoDialog is
		// set as for a visible details dialog.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACKINFO_KEY);
			showTrackInfoDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACKINFO_KEY);
			if (pendingItem != null) {
				showTrackInfoDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString(TITLE_TEXT_KEY);
			trackInfoAlbum = savedInstanceState.getString(ALBUM_TEXT_KEY);
			trackInfoArtist = savedInstanceState.getString(ARTIST_TEXT_KEY);
			trackInfoYear = savedInstanceState.getString(YEAR_TEXT_KEY);
			trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST_TEXT_KEY);
			trackInfoDescription = savedInstanceState.getString(DESCRIPTION_TEXT_KEY);
			trackInfoScrollY = savedInstanceState.getInt(SCROLLY_KEY, 0);

			// The saved status text is put back into the title view before any service state is
			// known.
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is not already loading, an expandable list is requested from the saved
		// file, and a fixed list is built at once. If it is loading, the result arrives later
		// through the receiver registered in onStart.
		if (!Audio150214_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio150214_track_types, R.array.Audio150214_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It stays 0 when a
				// details dialog is being restored.
				long maxAge = 0;
				if (!showingTrackInfo && !showTrackInfoDialog) {
					maxAge = 24 * 60 * 60 * 1000;
				}
				startPlaylistLoad(maxAge);
			} else {
				// A fixed list is built from the four resource arrays, with shuffle and repeat
				// taken from preferences, and shown immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio150214/playlist_20";
				builder = builder.withResources(this, R.array.Audio150214_track_files, R.array.Audio150214_track_titles,
										R.array.Audio150214_track_descriptions, R.array.Audio150214_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the expandable flag is recomputed. After recreation the saved
			// values from above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio150214_track_types,
																	R.array.Audio150214_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio150214_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Only the current rotation is recorded here.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			lastRotation = rotation;
		}
		// -1 asks applyThemeColors to use the primary color of the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Binds both services with BIND_AUTO_CREATE and registers the three receivers. The requested
	 * flags and null checks make a repeated onStart do nothing extra until onStop resets them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound only once per start, and its connection starts CacheSyncTask.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and sets the field back to null.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Until the service connects, this shows the disabled, no-track state.
		updateSeekBar();
	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable with the inactive tint. SHUFFLE only
	 * switches to the active tint and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist and to the service's playlist, shuffling each when
	 * SHUFFLE is chosen. It then updates the icon, persists the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			switch (shuffleMode) {
				case SEQUENTIAL:
					break;
				case SHUFFLE:
					playlist.shuffle();
					break;
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			switch (shuffleMode) {
				case SEQUENTIAL:
					break;
				case SHUFFLE:
					boolean needsShuffle = true;
					// The service copy is shuffled only when hasSameTracks reports it differs from
					// the activity playlist that was just shuffled above.
					if (playlist != null && servicePlaylist.hasSameTracks(playlist)) {
						needsShuffle = false;
					}
					if (needsShuffle) {
						servicePlaylist.shuffle();
					}
					break;
			}
		}
		updateShuffleIcon(shuffleMode);
		// commit writes synchronously, so getShuffleMode, which reads preferences first, returns
		// the new mode right away.
		SharedPreferences settings = getPreferences2();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * OFF uses the repeat drawable with the inactive tint. ONE_TRACK uses the repeat-one drawable
	 * and ALL_TRACKS the repeat drawable, both with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sends the mode to the service first, then stores it on the playlist, icon and preferences.
	 * An empty or null toastMsg shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPreferences2();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart through its which argument. A back
	 * press goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is running and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showingPause = false;
		if (isPlaying) {
			if (isPlayingThisPlaylist()) {
				showingPause = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view lookups here and below are cached on first use. onStop clears the title view and
	 * seek bar so they are looked up again.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText also records the shown text, which other code compares with the no-track string
	 * and which onSaveInstanceState saves.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Returns "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String getAnalyticsEventName() {
		String name = "Audio";
		name = name.toLowerCase() + "_event";
		return name;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not live, and the device has telephony unless the type is not a ringtone. Only then
	 * does it start SetRingtoneService, whose result comes back through SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem track = null;
			if (playlist.isValidIndex(index)) {
				track = playlist.getItem(index);
			}
			if (track != null) {
				if (!track.source.isLive()) {
					// Without telephony, notification and alarm sounds can still be set, but a
					// ringtone cannot.
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the pending request and asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(
			int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
						final int REQUEST_CODE_WRITE_SETTINGS = 50;
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					// Any other button, or a cancel, drops the pending request so a later result
					// does nothing.
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	/**
	 * The request code passed to requestPermissions is the type (1 to 3), so
	 * onRequestPermissionsResult maps it back to a sound kind. If permission is already granted,
	 * the sound is set at once.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type is used as the request code, because the dialog
								// runs after this method has returned.
								ActivityCompat.requestPermissions(Audio150214.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// For example, type 2 with index 5 sets row 5 as the notification sound. Any other
			// type sets nothing but still clears the pending state.
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	private String getRingtoneTypeName(int type) {
		int nameRes = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;

			// Callers must pass one of the three RingtoneManager types; any other type throws.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameRes);
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String toastMsg) {
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Marks the track current, hands the playlist to the service without auto-start, and sends a
	 * play intent carrying the index. The adapter's row index is assumed to match the playlist
	 * index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes updateSeekBar take the title from the
				// service on its next run.
				trackTitleView = null;
				// If the service was not bound, it is bound with the same intent. The controls
				// then refresh from onServiceConnected.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The seek bar is looked up afresh on every call because onStop clears it. Without a service
	 * playing this playlist, the controls show a disabled no-track state; otherwise they mirror
	 * the service's track, position and duration.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTimeView();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// The service's duration becomes the seek bar max, so position values from
				// broadcasts and getPosition can be used directly as progress.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null ||
							statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentTime = "0:00";
					// A position or duration of -1 is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);

					// Polling runs only while playing. progressUpdater reposts itself every 1000
					// ms until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each call. Only user drags seek, and they
				// seek the service only while it holds this playlist; the time label follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								String currentTime = TimeFormatter.format(progress);
								setCurrentTime(currentTime);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Stops the blink and forces the time visible. It does nothing until currentTimeView has been
	 * looked up.
	 */
	private void showCurrentTimeView() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. It is started when
	 * paused and stopped by showCurrentTimeView.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and label, then schedules itself 1000 ms later
	 * while the service is still playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String currentTime = TimeFormatter.format(position);
					setCurrentTime(currentTime);
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Publishes a playlist built without track resources as the manager's current playlist, then
	 * asks the manager to expand it from the resource arrays and save it. The result arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio150214_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio150214/playlist_20";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Playlist openPlaylist = builder.build();
		Audio150214_PlaylistManager.setCurrentPlaylist(openPlaylist);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", R.array.Audio150214_track_files);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio150214_track_titles);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio150214_track_descriptions);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio150214_track_types);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Saving after expanding is why the EXPANDED branch of the receiver does not save again.
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * True only when both sides exist and the service's playlist isSameAs this one. Most broadcast
	 * and control handling is gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It restores the scroll
	 * position and then applies any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio150214));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The row index comes from the getPreferences file. It defaults to 0.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Auto-play here fires when the service is stopped, or when it is paused on a
			// different playlist.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A fixed file name, so the modes are shared by every instance of this screen, unlike
	 * getPreferences, which is keyed by activity.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Preferences win. Because loadShuffleMode defaults to SEQUENTIAL, the playlist and service
	 * fallbacks are reached only when getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences settings = getPreferences2();
		Playlist.ShuffleMode result = null;
		if (settings != null) {
			String modeName = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeName);
		}
		return result;
	}

	/**
	 * Defaults to OFF when nothing is stored. valueOf throws on an unknown stored name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences settings = getPreferences2();
		Playlist.RepeatMode result = null;
		if (settings != null) {
			String modeName = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);
		}
		return result;
	}

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	static final String STATUS_TEXT_KEY = 				"StatusText";
	static final String ALBUM_TEXT_KEY = 				"TrackInfoAlbum";
	static final String ARTIST_TEXT_KEY = 				"TrackInfoArtist";
	static final String YEAR_TEXT_KEY = 				"TrackInfoYear";
	static final String SHOUTCAST_TEXT_KEY = 			"TrackInfoShoutcast";
	static final String TITLE_TEXT_KEY = 				"TrackInfoTitle";
	static final String DESCRIPTION_TEXT_KEY = 			"TrackInfoDescription";

	static final String	IS_SHOWING_TRACKINFO_KEY = 		"ShowingTrackInfo";
	static final String LAST_BAD_7HTML_KEY = 			"LastBad7Html";
	static final String GETTING_TRACKINFO_KEY = 		"GettingTrackInfo";
	public  static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	static final String NEED_REFRESH_KEY = 				"NeedRefreshAction";
	static final String START_PROGRESS_KEY = 			"StartProgressWhenActionReady";
	static final String SCROLLY_KEY = 					"TrackInfoScrollY";

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollIndex = prefs.getInt(SCROLL_POSITION_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * with an empty list, and that is stored as 0. The playlist's playback state and current index
	 * are stored alongside it.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == -1) {
				scrollIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SCROLL_POSITION_KEY, scrollIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * With the menu item present, expanding its action view shows progress. Otherwise
	 * progressRunning remembers the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	/**
	 * Clears the remembered request too, so a later menu creation does not restart the progress.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio150214_activity_title);
	}

	/**
	 * Negative indexes are ignored. Any other row starts playing.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 details)
	 * and the item id carries the row index, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				// group 6: track info
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (allowRingtone && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the row index from the item id and dispatches on the group id. The menu built above
	 * adds groups 1, 2, 3, 4 and 6; the other cases use the same convention of the row index as
	 * the item id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: // ringtone
					if (allowRingtone) {
						// Sound groups first make sure the app can write system settings, then go
						// on to the storage permission step, which finally calls setRingtone.
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(1, index);
						} else {
							requestStoragePermission(1, index);
						}
					}
					break;

				case 2: // notification sound
					if (allowNotificationSound) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(2, index);
						} else {
							requestStoragePermission(2, index);
						}
					}
					break;

				case 3: // alarm sound
					if (allowAlarmSound) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(3, index);
						} else {
							requestStoragePermission(3, index);
						}
					}
					break;

				// Shares the track text, or falls back to the app-name text when buildTrackText
				// returns empty.
				case 4: { // share
					if (allowShare) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String shareText = buildTrackText(track);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, listeningHint));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				case 6: { // track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// Showing the progress dialog triggers onPrepareDialog, which starts
							// the actual fetch for pendingItem.
							pendingItem = track;
							showDialog(GET_TRACKINFO_DIALOG);
						}
					}
					break;
				}

				// Uses the bound cache service when available. Otherwise it starts the service
				// with a DOWNLOAD intent, with auto-play off.
				case 12: // download to cache
				{
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadIfAbsent(track.uri);
							}
						}
					}
					break;
				}

				// Builds a play intent wrapped in a PendingIntent that the cache service can fire
				// once the download finishes. A second PendingIntent that reloads the playlist
				// file is attached to it.
				case 11: // download now and play when done
				{
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							// Separate IdGenerator values give the two PendingIntents distinct
							// request codes, because PendingIntents for the same service intent
							// with equal request codes would be treated as the same one.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;

							Intent playIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX", Audio150214_PlaylistManager.getActionBase());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
							}
							Intent loadIntent =
									Audio150214_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							PendingIntent loadingIntent =
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT", loadingIntent);
							PendingIntent pendingIntent =
									PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(track.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 14: // start playback
				case 15:
				{
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause is sent only when the row is the current track of the playlist the service
				// is playing. Other rows are ignored.
				case 16: // pause playback
				{
					boolean isCurrent = false;
					if (audioService != null) {
						if (playlist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(servicePlaylist)) {
								if (playlist.isCurrentIndex(index)) {
									isCurrent = true;
								}
							}
							if (isCurrent) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}

				case 17: // stop playback
				{
					boolean isCurrent = false;
					if (audioService != null) {
						if (playlist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(servicePlaylist)) {
								if (playlist.isCurrentIndex(index)) {
									isCurrent = true;
								}
							}
							if (isCurrent) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}

				// Cancelling needs the bound cache service. If it is not connected, nothing
				// happens.
				case 13: // cancel download
				{
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								audioCacheService.cancelDownload(track.uri);
							}
						}
					}
					break;
				}

				case 19: // delete cached item
				{
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", track.uri);
								startService(intent);
							} else {
								audioCacheService.deleteItem(track.uri);
							}
						}
					}
					break;
				}

				// For the current track the service seeks to 0 and the cached size is zeroed. For
				// other rows only the cached size is zeroed, and only when the cache service is
				// bound. Rows are redrawn after either change.
				case 18: // clear progress
				{
					if (audioService != null && playlist != null) {
						boolean needUpdate = false;
						boolean isCurrent = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist)) {
							if (playlist.isCurrentIndex(index)) {
								isCurrent = true;
							}
						}
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String uri = playlist.getUri(index);
								audioCacheService.setItemSize(uri, 0);
							}
							needUpdate = true;
						} else if (audioCacheService != null) {
							String uri = playlist.getUri(index);
							audioCacheService.setItemSize(uri, 0);
							needUpdate = true;
						}
						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Example: title "Song", no album, artist "Band", year "1999" and uri "u" give "Song (Band,
	 * 1999) u". With no title, the uri alone is used. A non-empty result is returned as the
	 * argument of R.string.listening_to; otherwise an empty string is returned.
	 */
	private String buildTrackText(AudioItem track) {
		String result = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					result = title;
					result += " (";
					// With an album, the artist and year follow it in that order, each after ", ".
					// For example, album "A" and year "1999" give "Song (A, 1999)".
					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", ";
							result += artist;
						}
						if (hasYear) {
							result += ", ";
							result += year;
						}
					} else if (hasArtist) {
						result += artist;
						if (hasYear) {
							result += ", ";
							result += year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				} else {
					result = title;
				}
				if (track.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += track.uri;
				}
			} else {
				String text = track.uri;
				if (text != null && text.length() > 0) {
					result = track.uri;
				}
			}
		}
		result = result.length() > 0 ? getString(R.string.listening_to, result) : "";
		return result;
	}

	/**
	 * Dispatches control buttons by view id. Play, pause and stop need a bound service; previous
	 * and next go through the service only when it holds this playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Play resumes at the playlist's own current index, or at 0 when there is no
					// playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is not playing this playlist, previous and next only move the
				// playlist's cursor and redraw the rows, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes and shows a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
				// toast at each step.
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

	/**
	 * Before API 23 (M) there is no runtime check, so the result is always true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Legacy managed dialogs: each id is created here once and reused until removeDialog.
	 * onPrepareDialog fills the content on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			// The inflated view is kept in trackInfoDialogView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			case TRACKINFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog =
						builder.setTitle(R.string.audio_context_menu_track_info)
								.setView(trackInfoDialogView)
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

			case GET_TRACKINFO_DIALOG:
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so the next request creates
				// and prepares a fresh progress dialog. Nothing happens unless a task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GET_TRACKINFO_DIALOG);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means no
		// phone.
		boolean result = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * True when the uri is non-null and differs from the last stream whose fetch failed.
	 */
	private boolean isNewHtml(String html) {
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}

	/**
	 * Fills the details fields for a live stream and swaps the progress dialog for the details
	 * dialog. The work is posted to the UI thread because it may be called from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(GET_TRACKINFO_DIALOG);
					// ShoutcastInfo.empty() is compared by reference. That value, or null, gives a
					// title-only dialog with no stream section.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String titleText = item.title;
						// A current song title is appended after two line separators, giving the
						// stream name followed by a blank line and the song.
						if (info.getSongTitle().length() > 0) {
							titleText += lineSeparator + lineSeparator;
							titleText += info.getSongTitle();
						}
						trackInfoTitle = titleText;
						String shoutcastText = "";
						shoutcastText += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_max_listeners,
								info.maxListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_bitrate,
								info.bitrate);
						trackInfoShoutcast = shoutcastText;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACKINFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Called before each show. For the details dialog it shows each section only when its text is
	 * non-empty. For the progress dialog it starts fetching pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case TRACKINFO_DIALOG:
				if (showingTrackInfo && trackInfoDialogView != null) {
					TextView titleTextView = (TextView)trackInfoDialogView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String titleText = trackInfoTitle;
						// An empty or missing title falls back to the track_has_no_title string.
						if (titleText == null || titleText.length() == 0) {
							titleText = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(titleText);
					}
					View artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoDialogView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoDialogView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoDialogView.findViewById(R.id.album_heading);
					View albumLine = trackInfoDialogView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoDialogView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoDialogView.findViewById(R.id.year_heading);
					View yearLine = trackInfoDialogView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoDialogView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoDialogView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoDialogView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoDialogView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoDialogView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
										trackInfoDialogView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description text
								// has been laid out. Scrolling earlier could be clamped to the old
								// height.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										 scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Live streams get stream metadata, assets are read through an asset descriptor, and
			// other tracks through FileMetadataTask. All three finish by filling the fields and
			// showing the details dialog.
			case GET_TRACKINFO_DIALOG:
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.source.isLive()) {
						// A stream whose last fetch returned null is not fetched again. It goes
						// straight to the title-only dialog.
						boolean needUpdate = isNewHtml(item.uri);
						if (needUpdate) {
							pendingItem = item;
							StreamMetadataListener streamHandler = new StreamMetadataListener() {
								@Override
								public void onResult(ShoutcastInfo info) {
									onInfoRefreshed(item, info);
								}

								
								public void onInfoRefreshed(AudioItem item, ShoutcastInfo info) {
									// A null result records the uri in lastBadHtml, so the next
									// request for the same stream skips the fetch.
									if (info == null) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, info);
								}
							};

							StreamMetadataTask task = new StreamMetadataTask(streamHandler);
							infoTask = task;
							String url = item.uri;
							task.execute(new String[]{url});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						final TrackInfoTask.Listener infoHandler = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(FileInfo info) {
								onInfoRefreshed(item, info);
							}

							
							public void onInfoRefreshed(AudioItem item, FileInfo info) {
								infoTask = null;
								pendingItem = null;
								String albumText = "";
								String artistText = "";
								String yearText = "";
								String titleText = item.title;
								// File tags are used only when info is valid. A non-empty tag
								// title replaces the playlist title; otherwise album, artist and
								// year stay empty.
								if (info != null && info.isValid) {
									albumText = info.album;
									artistText = info.artist;
									yearText = info.year;
									if (info.title != null && info.title.length() > 0) {
										titleText = info.title;
									}
								}
								trackInfoTitle = titleText;
								trackInfoAlbum = albumText;
								trackInfoArtist = artistText;
								trackInfoYear = yearText;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								// The dialog swap is posted to the UI thread because the listener
								// may run off it.
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(GET_TRACKINFO_DIALOG);
											showDialog(TRACKINFO_DIALOG);
										}
									});
								}
							}
						};

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(infoHandler);
							infoTask = task;
							try {
								String uri = item.uri;
								// Example: audioFolder "audio" and uri "a.mp3" open the asset
								// "audio/a.mp3". A null or empty folder uses the uri alone.
								// A null playlist counts as no folder.
								String audioFolder = playlist != null ? playlist.folder : "Audio150214";
								String path = audioFolder != null && !"".equals(audioFolder)
										? audioFolder + "/" + uri : uri;
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											String albumText = "";
											String artistText = "";
											if (item.artist != null && item.artist.length() > 0) {
												artistText = item.artist;
											}
											if (item.album != null && item.album.length() > 0) {
												albumText = item.album;
											}
											trackInfoTitle = item.title;
											trackInfoAlbum = albumText;
											trackInfoArtist = artistText;
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											removeDialog(GET_TRACKINFO_DIALOG);
											showDialog(TRACKINFO_DIALOG);
										}
									});
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(infoHandler);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// simply removed.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(GET_TRACKINFO_DIALOG);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Saves the details and status fields that onCreate reads back. The scroll offset is captured
	 * only while the details dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACKINFO_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);
		outState.putBoolean(IS_SHOWING_TRACKINFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoDialogView != null) {
			View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SCROLLY_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TITLE_TEXT_KEY, trackInfoTitle);
		outState.putString(ALBUM_TEXT_KEY, trackInfoAlbum);
		outState.putString(ARTIST_TEXT_KEY, trackInfoArtist);
		outState.putString(YEAR_TEXT_KEY, trackInfoYear);
		outState.putString(SHOUTCAST_TEXT_KEY, trackInfoShoutcast);
		outState.putString(DESCRIPTION_TEXT_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, progressRunning);
		outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Restoration happens in onCreate; this only calls the base class.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Share is forced to an always-visible action when allowed. Refresh is kept only when
	 * needRefreshAction is true, and a progress request remembered earlier is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (allowShareAction) {
			MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = (MenuItem) menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = (MenuItem)menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_off;
				// Unknown modes leave the default off entry selected.
				switch (shuffleMode) {
					case SEQUENTIAL:
						break;

					case SHUFFLE:
						itemId = R.id.shuffle_mode_on;
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = (MenuItem)menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// The shuffle entries leave itemHandled false, so the item is also passed to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				itemHandled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				itemHandled = false;
				break;
			}

			// The repeat entries act only when a playlist exists; otherwise they fall through to
			// super.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					itemHandled = true;
				} else {
					itemHandled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					itemHandled = true;
				} else {
					itemHandled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					itemHandled = true;
				} else {
					itemHandled = false;
				}
				break;
			}

			// The scroll position is saved first, so the refreshed list restores it in
			// refreshPlaylistView.
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				itemHandled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}

			case R.id.share: {
				String shareText = "";
				// The service's now-playing text is preferred whenever the service has a track,
				// with the uri appended for a remote item. Otherwise the playlist's current track
				// is used.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					shareText = buildTrackText(track);
				}
				// For example, nothing playing and no current track gives the listening_to text
				// with the app name.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getAppName(this, listeningHint));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				itemHandled = true;
				break;
			}

			default:
				itemHandled = false;
				break;
		}
		return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * When returning to an expandable list, an EXPANDED status triggers a fresh expansion and a
	 * SAVED status reloads the file with a one-day max age. Other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio150214_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAge);
			}
		}
	}

	/**
	 * retainingInstance is set here and cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is saved on every pause, so it survives leaving and returning to the
	 * screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Tears down in the reverse order of onStart and resets each flag or field, so the next
	 * onStart binds and registers again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The playlist is not saved again while the manager is still saving.
		if (playlistExpandable && !Audio150214_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The connection is unbound even when only the request was made, because bindService
		// registers it immediately.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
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
		trackTitleView = null;
		seekBar = null;
		// The blink restarts from onServiceConnected when the screen starts again while paused.
		showCurrentTimeView();
		// Progress is collapsed and the remembered request is dropped, so a later menu does not
		// show stale progress.
		stopRefreshProgress();
	}

	/**
	 * Cancels any details fetch and drops the service reference before the base class finishes
	 * destruction.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The intent carries only the file name. The playlist itself goes through the manager's static
	 * current playlist, which must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.action.SAVE", null,
				this, Audio150214_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio150214_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
	 * list in the second case.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio150214.PlaylistManager.action.LOAD", null,
				this, Audio150214_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

	// Hands the given playlist to the audio service, carrying over the service's current track and player state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				// When the service's playlist matches neither the current activity playlist nor
				// the new one, nothing is handed over. Otherwise the current index is carried
				// over, unless it already matches the old playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if that slot still holds the
					// service's current item. Otherwise the item is looked up in the new playlist,
					// first as an item and then by uri, and -1 leaves the index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied even when no index was carried, so rows show the
				// right play state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only when a cache service is given, the file name is non-empty, and the path it reports
	 * exists on disk.
	 */
	private boolean isExternalStorageAvailableForAudio(AudioCacheService audioCacheService, String localFilename) {
		boolean result = false;
		if (audioCacheService != null && localFilename != null && localFilename.length() > 0) {
			String filePath = audioCacheService.getItemPath(localFilename);
			File file = new File(filePath);
			if (file.exists()) {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean result = false;
		return result;
	}

	/**
	 * A swatch of -1 means none was found, so only the theme colors are applied. Otherwise the
	 * swatch also colors the controls background.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarColor) {
		if (toolbarSwatchColor != -1) {
			this.toolbarColor = toolbarSwatchColor;
			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	/**
	 * Picks the active tint: the given color, or for -1 the toolbar theme's primary color. If that
	 * theme attribute is missing, the previous activeColor is kept. The inactive tint is derived
	 * from it and applied to the controls.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				Context context = ThemeUtils.getThemedContext(this, toolbarStyle);
				int defaultColor = ThemeUtils.getPrimaryColor(context);
				activeColor = defaultColor;
			}
		} else {
			activeColor = toolbarColor;
		}
		// With no toolbar theme the inactive tint equals the active one.
		inactiveColor = activeColor;
		int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			Context context = ThemeUtils.getThemedContext(this, toolbarStyle);
			inactiveColor = ThemeUtils.getSecondaryColor(context, activeColor);
		}
		// Color Playback toolbar
		ImageView imageView =
				(ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView =
				(ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView =
				(TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView =
				(TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView =
				(ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView =
				(ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint. updateShuffleIcon and updateRepeatIcon
		// re-tint them by mode later.
		imageView =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView =
				(TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Request 50 returns from the write-settings screen. If writing is now allowed and a request
	 * is pending, the flow continues to the storage permission step; otherwise the pending request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound kinds passed by requestStoragePermission. A grant sets
	 * the pending row as that sound, and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		int index;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					index = pendingPermissionIndex;
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					index = pendingPermissionIndex;
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					index = pendingPermissionIndex;
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, including codes handled by super.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Names come from the activity_000_classes array resource; the empty array is replaced
	 * immediately.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String result[] = new String[0];
		result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	/**
	 * Delegates to the shared static checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Background pass over the playlist that brings cache entries in line with the files on disk
	 * and with playback. It reads the activity's fields directly, and its result is true when any
	 * entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		Audio150214 activity;

		@Override
		protected Boolean doInBackground(Object... urls) {
			boolean result = false;
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			// Nothing happens without both a playlist and a bound cache service. Both loops stop
			// early once the task is cancelled.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean shouldDownload = CacheSettings.isAutoDownload();
				String uri;
				if (audioService != null) {
					boolean playingThis = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, currentTrack is AudioItem.empty() and
					// playingThis is false, so the marks below for the current track are skipped.
					AudioItem currentTrack =
							playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = currentPlaylist.size(); i < n && !isCancelled(); i++) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							uri = track.uri;
							boolean sameTrack = track.isSameAs(currentTrack);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned entry whose file is missing, or whose file is not
								// checked because caching is disabled, is unpinned.
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (cacheEnabled) {
										fileExists = isExternalStorageAvailableForAudio(activity.audioCacheService, cacheItem.fileName);
									}
									if (!fileExists) {
										activity.audioCacheService.setItemPinned(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry becomes pinned when its file exists.
									// Otherwise its state is reset to NONE.
									boolean fileExists = false;
									if (cacheEnabled) {
										fileExists = isExternalStorageAvailableForAudio(activity.audioCacheService, cacheItem.fileName);
									}
									if (fileExists) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when auto-download is on and
								// the track is downloadable and not live. Playing or streaming
								// entries that are no longer the service's current track are set
								// to STOPPED.
								if (shouldDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.source.isLive()) {
										activity.audioCacheService.downloadIfAbsent(track.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingThis || !sameTrack) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current track is marked STREAMING, PLAYING or PAUSED
							// to match the service, whether or not it already had a cache entry.
							if (playingThis && sameTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service only pin housekeeping runs. Pinned entries with their file
					// present, and entries in any state other than DOWNLOADED, are skipped by
					// continue, and every other change sets result.
					for (int i = 0, n = currentPlaylist.size(); i < n && !isCancelled(); i++) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (cacheEnabled) {
										fileExists = isExternalStorageAvailableForAudio(activity.audioCacheService, cacheItem.fileName);
									}
									if (fileExists) {
										continue;
									}
									activity.audioCacheService.setItemPinned(uri, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheEnabled) {
										fileExists = isExternalStorageAvailableForAudio(activity.audioCacheService, cacheItem.fileName);
									}
									if (fileExists) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the UI thread. It redraws the rows only when the task was not cancelled and some
		 * entry changed.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
