package com.mivorio.dev349673.app607991;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player behind every screen: plays the tracks of one playlist with a MediaPlayer, steered by
 * the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents, and reports its state, track, position and
 * now-playing text by local broadcast. The screens bind it and share their Playlist object with it,
 * so both sides see one current index.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_START = "com.mivorio.dev349673.app607991.audio.action.START";
	private static final String ACTION_PLAY = "com.mivorio.dev349673.app607991.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev349673.app607991.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev349673.app607991.audio.action.STOP";
	private static final String ACTION_NEXT = "com.mivorio.dev349673.app607991.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev349673.app607991.audio.action.PREVIOUS";

	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev349673.app607991.broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev349673.app607991.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev349673.app607991.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.mivorio.dev349673.app607991.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev349673.app607991.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE";

	private static final int POSITION_INTERVAL_MS = 1000;

	/**
	 * The running service, for the managers' static hooks. They run on a worker thread, hence
	 * volatile.
	 */
	private static volatile AudioService instance;

	/**
	 * With autoStart set, a list handed over later starts playing at this index. The screens reset
	 * it to 0 at every hand-over.
	 */
	public int startIndex;
	/**
	 * Set only by a PLAY for a playlist this service does not hold; the screens clear it so that
	 * binding alone never starts playback.
	 */
	private boolean autoStart;
	/** The id of the playlist such a PLAY waits for. */
	private String pendingPlaylistId;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private boolean prepared;
	private Playlist playlist;
	/** The track in the player; the playlist's current index can move on before it changes. */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private int playerType;

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/**
	 * A manager loaded a fresh playlist. It is taken only when a PLAY waits for its id.
	 */
	public static void onPlaylistLoaded(Playlist p) {
		offerPlaylist(p);
	}

	/**
	 * A manager expanded a playlist; p is the template it started from, which carries the id but
	 * no tracks yet. Taking it lets the screen hand the expanded list over, which then starts the
	 * waiting PLAY.
	 */
	public static void onPlaylistExpanded(Playlist p) {
		offerPlaylist(p);
	}

	private static void offerPlaylist(final Playlist p) {
		final AudioService service = instance;
		if (service != null && p != null) {
			// The player and the screens live on the main thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (service.autoStart && p.id != null && p.id.equals(service.pendingPlaylistId)) {
						service.setPlaylist(p);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only creates the service, for the screens to bind; it never plays.
		if (intent != null && !ACTION_START.equals(intent.getAction())) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				handlePlay(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
					play(playlist.getCurrentIndex());
				}
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null && playlist.size() > 0) {
					playlist.previous();
					play(playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		handler.removeCallbacks(positionTicker);
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * A PLAY for another playlist (a download that finished after its screen changed lists or
	 * went away) asks that screen's manager to load it and waits for the hook. For the list held
	 * here it plays the index, resumes the track if it is paused there, and leaves it alone if it
	 * already plays.
	 */
	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			startIndex = index;
			autoStart = true;
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			try {
				load.send();
			} catch (PendingIntent.CanceledException e) {
				autoStart = false;
				broadcastError(e.toString());
			}
			return;
		}
		// A PLAY for the list held here replaces one still waiting for its playlist.
		autoStart = false;
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused) {
				resume();
			}
		} else {
			play(index);
		}
	}

	/**
	 * Opens the track at index in a new MediaPlayer; it starts once prepared.
	 */
	private void play(int index) {
		releasePlayer();
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				// A file path, or the URL of a remote file or a stream.
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			releasePlayer();
			currentItem = null;
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_unable_to_open_file, item.uri, e.getMessage()));
			return;
		}
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A PAUSE while preparing leaves the track prepared but not started.
		if (state == PlaybackState.Preparing) {
			startPlayer();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String uri = currentItem != null ? currentItem.uri : "";
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_unable_to_open_file, uri, "MediaPlayer error " + what + "/" + extra));
		// Handled: no completion follows, so the list does not run on.
		return true;
	}

	private void startPlayer() {
		player.start();
		setState(PlaybackState.Playing);
		handler.removeCallbacks(positionTicker);
		handler.post(positionTicker);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			handler.removeCallbacks(positionTicker);
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		if (prepared) {
			startPlayer();
		} else {
			setState(PlaybackState.Preparing);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
		stopSelf();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The list is shared with the screens, whose rows show its state.
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Makes p the list played from; the track in the player goes on. When a PLAY waits for this
	 * playlist (autoStart), it starts at startIndex.
	 */
	public void setPlaylist(Playlist p) {
		playlist = p;
		if (p == null) {
			return;
		}
		repeatMode = p.repeatMode;
		if (autoStart && p.id != null && p.id.equals(pendingPlaylistId) && p.isValidIndex(startIndex)) {
			autoStart = false;
			pendingPlaylistId = null;
			play(startIndex);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** In ms; -1 until the track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** In ms; -1 until the track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			broadcastPosition(ms);
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Playing from the network rather than from the app or the device. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		if (currentItem.title == null || currentItem.title.length() == 0) {
			return getString(R.string.track_has_no_title);
		}
		return currentItem.title;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	/** Also the playlist's, whose advance applies it at the end of a track. */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/** The playlist's: it keeps the play order, shuffled or not. */
	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
