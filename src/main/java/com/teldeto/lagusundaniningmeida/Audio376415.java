package com.teldeto.lagusundaniningmeida;

import android.Manifest;
import android.app.AlertDialog;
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
import android.text.format.DateUtils;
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

public class Audio376415 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

	/**
	 * Mirrors AudioService broadcasts into the control bar and the list. The early return in
	 * onReceive drops every message while this activity's playlist is not the one the service
	 * holds, so another playlist's state does not change these controls. It is registered in
	 * onStart and unregistered in onStop, so it runs only between those calls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {		// message is for a playlist other than ours, ignore it
				return;
			}
			if ("com.teldeto.lagusundaniningmeida.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.STATE");
				intent.getIntExtra("com.teldeto.lagusundaniningmeida.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlayerState constant,
				// so the service must send one of the enum's exact names.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button (updatePlayPauseButtons(true) succeeds
					// because the playlist check above already passed), stops any pause blinking
					// and rewinds the bar and time text to zero for the new track.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;
					case Stopped: {
						// onStop sets seekBar to null and updateControls is where it is normally
						// looked up again, so this branch fetches it itself before resetting
						// progress.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// statusText holds whatever setTrackTitle last wrote; the title is blanked
						// unless it already shows the no-track message, which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
					// Paused shows the play button and starts blinkTimer, whose runnable from the
					// constructor toggles the current-time view between visible and invisible;
					// Preparing, Stopped and Playing each call stopBlinking to end it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					break;
					default:
						break;
				}

				// Rows are redrawn after every state message so the adapter can show the new state
				// on the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.teldeto.lagusundaniningmeida.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra feeds both the bar and the text, so it must be in the same
				// units as the bar's maximum, which updateControls sets from getDuration.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.teldeto.lagusundaniningmeida.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(format(seekPos));
				}
			}
			else if ("com.teldeto.lagusundaniningmeida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track message; a non-empty text becomes an
				// empty title when the service is stopped and a real title is on screen, so a
				// stopped player does not keep showing a track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.teldeto.lagusundaniningmeida.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do on track changes
			}
			else if ("com.teldeto.lagusundaniningmeida.broadcast.ERROR".equals(action)) {
				// Display to the user some information about the error
				String errorMessage = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.ERROR_MESSAGE");
				// A missing message leaves the current title untouched.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Registered in onStart for the two SetRingtoneService result actions; both branches leave the
	 * screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldeto.lagusundaniningmeida.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.teldeto.lagusundaniningmeida.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Receives the results of the requests sent by loadPlaylist, expandPlaylistFromFiles and
	 * savePlaylist. The playlist itself does not travel in the intent: it is read back through
	 * Audio376415_PlaylistManager.getLoadedPlaylist, the same static slot that
	 * expandPlaylistFromFiles and savePlaylist fill before starting the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced; the ternary binds as audioService == null
				// ? false : (service has no playlist || service playlist isSameAs the old one).
				// With no bound service it is false, so the audioService calls inside the
				// shouldPlay block below cannot meet a null service.
				boolean shouldPlay = audioService == null ? false : audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist);
				// The stored shuffle and repeat modes are read first and stamped onto the loaded
				// list, so the preferences win over whatever modes the saved file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getShuffleMode();
				Playlist pl = Audio376415_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// Runs after playlist = pl, so syncServicePlaylist compares the service's list
					// with the newly loaded one and keeps the service's current track position
					// where it can.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back at once; the PLAYLIST_EXPANDED branch below
					// does not save, because its request already carried SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					// A paused player on our list gets the same blinking time display that the
					// Paused state message starts.
					if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is rebuilt from the resource arrays;
				// its result comes back as PLAYLIST_EXPANDED.
				expandPlaylistFromFiles();
			}
			else if ("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that the list is not saved and
				// updateControls and the blink restart are not run.
				boolean shouldPlay = audioService == null ? false : audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getShuffleMode();
				Playlist pl = Audio376415_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Outside the null check, so the refresh spinner is cleared even when the manager
				// delivered no playlist.
				hideRefreshAction();
			}
			else if ("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS names a PlaylistStatus constant and valueOf throws on any other name. Of
				// the error kinds handled, ERROR_EXPANDING alone changes the screen, by stopping
				// the spinner that expandPlaylistFromFiles started.
				String statusString = intent.getStringExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING: {
							hideRefreshAction();
						}
						break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Bound from onStart and playTrackAt and unbound in onStop. On connect it adopts the service,
	 * reconciles playlists in both directions and runs any auto-play requested by the launching
	 * intent.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over the service through serviceReference; the steps below check
			// audioService for null before relying on it.
			audioService = (AudioService) ((AudioBinder) service).serviceReference.get();

			serviceBound = true;

			// We should update the title anyway
			updateControls();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// If the service holds no tracks, it receives our list without auto-start. If it holds
			// the same playlist, the activity adopts the service's instance instead, so the list
			// rows and the service share one object and with it the current index and state.
			if (playlist != null && audioService != null) {
				Playlist lastPlaylist = audioService.getPlaylist();
				if (lastPlaylist == null || lastPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(lastPlaylist)) {
						playlist = lastPlaylist;			// reuse last playlist
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.setPlaylist(lastPlaylist);
						}
					}
				}
				// autoPlayTrack comes from the AutoPlayTrack extra read in onCreate and is
				// consumed here and reset to -1, so a later rebind does not start the track again.
				// Example: an extra of 4 plays row 4 on the first connect only.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Icons are refreshed from the preferences after connecting, including when playlist
			// is still null.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it switches the cache service to audio_cache.dat, merges and deletes
	 * Audio376415_cache.dat, then starts AudioSyncTask, so the task reads cache records after both
	 * calls have run.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio376415_cache.dat");
			syncTask = new AudioSyncTask();
			syncTask.activity = Audio376415.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable consults it.
	 */
	private static AndromoActivity.Helper sharedHelper = new AndromoActivity.Helper();
	private static boolean autoLoad = true;

	/**
	 * Reconciles cache records with the files on disk and with the player for each item of
	 * activity.playlist, off the main thread. doInBackground returns whether any record changed,
	 * and onPostExecute redraws the list only in that case and only when the task was not
	 * cancelled, as onStop does.
	 */
	final class AudioSyncTask extends AsyncTask {

		Audio376415 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean dirty = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// With caching disabled allowDownload is false, so every tracked item is treated
				// as having no cached file, whatever exists on disk.
				boolean allowDownload = CacheSettings.isEnabled();
				boolean autoFetch = CacheSettings.isAutoFetch();
				if (activity.audioService != null) {
					// When another playlist is playing listMatch is false, which by itself keeps
					// the current-track block at the end of the loop from running.
					boolean listMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioItem = listMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int totalCount = activity.playlist.size();
					for (int i = 0; i < totalCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean sameItem = item.isSameAs(audioItem);

						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A pinned record is left alone while its file exists and caching is
							// on; otherwise it is marked not downloaded. Example: pinned, file
							// deleted, so setDownloaded(uri, false) runs and dirty becomes true.
							if (cacheItem.pinned) {
								if (!(allowDownload && activity.isFileCached(cacheItem.key))) {
									activity.audioCacheService.setDownloaded(uri, false);
									dirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {	// has been downloaded
								if (allowDownload && activity.isFileCached(cacheItem.key)) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
							// QUEUED records are enqueued for download when auto-fetch is on,
							// except live sources and items that are not cacheable. A PLAYING or
							// STREAMING record for a row that is not the service's current track
							// is set to STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (autoFetch && state == CacheItem.CacheState.QUEUED) {	// autodownload
								if (item.isCacheable() && !item.source.isLive()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!listMatch || !sameItem)) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}

						// The current track's record mirrors the player: STREAMING or PLAYING
						// while playing, PAUSED while paused. When the player is neither, continue
						// skips the dirty flag, so a stopped current track causes no redraw by
						// itself.
						if (listMatch && sameItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							dirty = true;
						}
					}
				} else {
					// Without a bound audio service only the file checks run; play states are left
					// as they are.
					int totalCount = activity.playlist.size();
					for (int i = 0; i < totalCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (allowDownload && activity.isFileCached(cacheItem.key)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(uri, false);
							} else {
								// Unpinned records in any state other than DOWNLOADED need no file
								// check and are skipped.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (allowDownload && activity.isFileCached(cacheItem.key)) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							dirty = true;
						}
					}
				}
			}
			// Boxed for the raw AsyncTask signature; onPostExecute casts it back to Boolean.
			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isDirty = (Boolean) result;
			if (!isCancelled()) {
				if (isDirty) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Background fetch behind dialog 3; cancelled by the progress dialog's cancel listener and in
	 * onDestroy, and cleared by showTrackInfo and clearInfoTask.
	 */
	InfoTask infoTask;
	/**
	 * Texts shown by dialog 2; filled by showTrackInfo and carried across recreation through
	 * onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private AudioSyncTask syncTask;
	/**
	 * Compared with an item's uri by hasNewStatusHtml, and saved and restored under its own
	 * instance-state key.
	 */
	volatile String lastStatusHtml;
	/**
	 * Last value passed to setTrackTitle; several methods compare it with the no_track string to
	 * decide whether the title may be overwritten.
	 */
	private String statusText;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private int toolbarColor;
	private int activeTint;
	private int inactiveTint;
	/**
	 * Created in the constructor; started for paused playback and stopped by stopBlinking.
	 */
	private BlinkTimer blinkTimer;
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set by showTrackInfo and cleared by dialog 2's OK button or cancel; onPrepareDialog fills
	 * dialog 2 only while it is set.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	AudioItem pendingTrackInfoItem;
	/**
	 * String resource id of the app name used in share text when nothing else describes the track;
	 * -1 until onCreate resolves it.
	 */
	int shareFallbackId = -1;
	/**
	 * Ringtone request carried across the permission dialogs: type 1 ringtone, 2 notification, 3
	 * alarm, plus the row index; -1 in both means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestType = -1;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Row to start once the service and adapter are ready, from the AutoPlayTrack extra; -1 means
	 * none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Phase flag flipped by the blink runnable on each tick.
	 */
	private boolean progressBlinkState;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private Runnable progressRunnable;
	private CacheBinding cacheBinding;
	private boolean cacheBound;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * serviceBinding marks a bindService call that has not connected yet, so onStart does not bind
	 * a second time; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches; each gates both its context menu entry and its handler, and all start
	 * enabled.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	private boolean shareMenuEnabled = true;
	/**
	 * Made in the constructor, so it posts to the looper of the thread that constructs the
	 * activity; track info code uses it to run dialog work there.
	 */
	private final Handler mainHandler;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshItem;
	/**
	 * needRefreshAction keeps the refresh menu item; playlistExpandable means the playlist is
	 * built and saved through Audio376415_PlaylistManager; startProgress remembers a spinner
	 * request made before the menu existed.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean startProgress;
	private AudioCacheService audioCacheService;
	/**
	 * Request to start row 0 once the service is ready; consumed by onServiceConnected or
	 * refreshAdapter.
	 */
	private boolean autoPlayPending;

	private AudioService audioService;

	/**
	 * True when the service holds a playlist that isSameAs ours, whether it is playing, paused or
	 * stopped; false when either side is null.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row in the activity's own preferences, using 0 when the
	 * layout manager reports -1 because no row is fully visible; refreshAdapter reads it back to
	 * restore scrolling. The player state and current track index go into the same editor.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards hands it the new playlist, then scrolls to
	 * the saved row. A requested auto-play runs only when the service is stopped, or paused on
	 * another playlist, so it does not interrupt playback. Example: autoPlayTrack 2 while the
	 * service plays another list starts nothing, yet autoPlayTrack is still reset to -1.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio376415));
		} else {
			AudioListAdapter audioListAdapter = ((AudioListAdapter) recyclerView.getAdapter());
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The tints start at a fixed value that applyThemeColors may replace in onCreate. Two
	 * runnables are built here: the blink runnable for blinkTimer, and progressRunnable, which
	 * copies the service position to the bar and time text and reposts itself on the seek bar
	 * every 1000 ms while the service reports playing.
	 */
	public Audio376415() {
		activeTint = ~0x20000000;
		inactiveTint = ~0x20000000;
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(progressBlinkState ? View.VISIBLE : View.INVISIBLE);
					progressBlinkState = !progressBlinkState;
				}
			}
		});
		progressRunnable = new Runnable() {

			@Override
			public void run() {
				if (audioService == null) {
					return;
				}
				if (seekBar == null) {
					return;
				}
				// A position of -1 means none is known; the text then reads 0:00.
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// Rescheduling ends once playback stops, so a paused player leaves the bar where
				// it is until updateControls posts the runnable again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		};

		mainHandler = new Handler();
	}

	/**
	 * Builds the controls and the list, restores saved state, then gets a playlist by one of two
	 * paths: an expandable playlist is requested from Audio376415_PlaylistManager and arrives
	 * later through PlaylistManagerReceiver, while a fixed one is built straight from resource
	 * arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio376415_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id declared on its own root rather than
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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
		// recyclerView is used here and in many methods without a null check, so the audio_main
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (shareFallbackId == -1) {
			shareFallbackId = AppDefaults.getAppNameId(this);
		}
		// true while the track info dialog is shown or being prepared
		boolean trackInfoPending;
		// A saved pendingTrackInfoItem means a track info fetch was running, which counts as
		// pending even when ShowingTrackInfo was false.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; onServiceConnected or refreshAdapter plays this row
			// later.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// JSON with a maximum age of DateUtils.DAY_IN_MILLIS (86,400,000 ms), or with 0 while a
		// track info dialog is shown or pending.
		if (!Audio376415_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio376415_track_types,
				R.array.Audio376415_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A fixed playlist skips the manager: the builder reads files, titles,
				// descriptions and types from four parallel resource arrays, takes the stored play
				// and repeat modes and uses the class name as id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio376415/playlist_843319_702461_376415";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio376415_track_files,
					R.array.Audio376415_track_titles, R.array.Audio376415_track_descriptions,
					R.array.Audio376415_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.playOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// A load is already under way: expandability is recomputed only on a fresh start,
			// since saved state already restored it otherwise, and the spinner is shown if the
			// manager is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio376415_track_types,
					R.array.Audio376415_track_files);
			}
			if (Audio376415_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 equals ~0, which applyThemeColors treats as no primary color, so the tints come from
		// the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Moves our playlist's current index to trackIndex, hands the playlist to the service without
	 * auto-start and sends its play action with TRACK_INDEX. If the adapter has no item at that
	 * index nothing is sent, though the current index has already moved. Binds when not yet bound,
	 * otherwise refreshes the controls directly.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// The service is started as well as bound, so playback can go on after onStop unbinds.
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio376415.this, audioService.getClass());
			audioIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);
			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts and wraps it in listening_to.
	 * Example: title "Song", album "", artist "Ann", year "1999" gives "Song (Ann, 1999)". A
	 * titled remote item gets a space and its uri appended; an item without a title is described
	 * by its uri alone.
	 */
	private String describeItem(AudioItem item) {
		StringBuilder txt = new StringBuilder(160);
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					txt.append(title).append(" (");
					if (hasAlbum) {
						txt.append(album);
						if (hasArtist) {
							txt.append(", ").append(artist);
						}
						if (hasYear) {
							txt.append(", ").append(year);
						}
					} else if (hasArtist) {
						txt.append(artist);
						if (hasYear) {
							txt.append(", ").append(year);
						}
					} else if (hasYear) {
						txt.append(year);
					}
					txt.append(")");
				} else {
					txt.append(title);
				}
				if (item.isRemote()) {
					txt.append(txt.length() > 0 ? " " : "").append(item.uri);
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					txt.append(item.uri);
				}
			}
		}
		return getString(R.string.listening_to, txt.toString());
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static helper with the "material" style name.
		return sharedHelper.isParentReachable(this, "material");
	}

	/**
	 * ~0 (-1) means no background color; a real color also paints the music control bar, and the
	 * primary color goes to applyThemeColors under the same sentinel rule.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
		if (backgroundColor != ~0) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWritePermission uses when opening the system settings
		// screen. On return with the permission granted, the stored request moves on to the
		// storage permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// WRITE_SETTINGS permission has been granted
				if (pendingRequestType != -1) {
					if (pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestType, pendingTrackIndex);
					}
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android 6.0 WRITE_SETTINGS needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * OK and Cancel share one listener that tells them apart by which; dismissing the dialog
	 * another way goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * Stores the request so onActivityResult can resume it, then asks the user; OK opens the
	 * system write-settings screen for this package with request code 50, while Cancel or
	 * dismissal clears the request.
	 */
	private void requestWritePermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.teldeto.lagusundaniningmeida"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE is the one value that
	 * counts as no phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null ||
			telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id, which
	 * onContextItemSelected decodes. The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public void onBuildContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The row position comes back through the item id set in onBuildContextMenu; -1 is passed
		// to the superclass.
		int position = menuItem.getItemId();
		if (position != -1) {
			int listType = menuItem.getGroupId();
			Intent intent = null;
			switch (listType) {
				// Groups 1 to 3 run the same chain: the write-settings permission first if needed,
				// then the storage permission, then applyRingtoneAs with the matching
				// RingtoneManager type.
				case 1: {		// ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWritePermission(1, position);
						}
					}
				}
				return true;
				case 2: {		// notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWritePermission(2, position);
						}
					}
				}
				return true;
				case 3: {		// alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWritePermission(3, position);
						}
					}
				}
				return true;
				case 4: {		// share
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String title = describeItem(item);
								// Falls back to the app name when the description came out empty.
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppDefaults.getAppName(this, shareFallbackId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				return true;
				// Only records the item and shows dialog 3; onPrepareDialog starts the fetch, and
				// showTrackInfo replaces the progress dialog with the result.
				case 6: {		// track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							item.source.isLive();
							pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
				}
				return true;
				// Downloads the track and plays it afterwards. The PLAY intent for AudioService
				// carries the row, playlist id, manager prefix, title and a PendingIntent that
				// reloads Audio376415_playlist.json, and is itself wrapped in a PendingIntent
				// handed to the cache service. Live sources and items that are not cacheable are
				// ignored.
				case 11: {		// cache and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null &&
							item.isCacheable() && !item.source.isLive()) {
							// IdGenerator supplies distinct request codes, so these PendingIntents
							// are not matched to earlier ones that differ only in their extras.
							int id = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							intent = new Intent("com.teldeto.lagusundaniningmeida.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.teldeto.lagusundaniningmeida.extra.TRACK_INDEX", position);
							intent.putExtra("com.teldeto.lagusundaniningmeida.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.teldeto.lagusundaniningmeida.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.teldeto.lagusundaniningmeida.extra.PLAYLIST_MANAGER_PREFIX",
								Audio376415_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.teldeto.lagusundaniningmeida.extra.TITLE", title);
							}
							Intent playlistIntent = Audio376415_PlaylistManager.createLoadIntent(this, "Audio376415_playlist.json");
							intent.putExtra("com.teldeto.lagusundaniningmeida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
								IdGenerator.next(), playlistIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, id,
								intent, 0);
							if (pendingIntent != null) {
								// A bound cache service downloads directly; otherwise the DOWNLOAD
								// action starts the cache service with the uri and the autoplay
								// intent as extras.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.teldeto.lagusundaniningmeida.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				return true;
				// Queues the download without playing, with the same bound-or-start choice as
				// above and AUTOPLAY false.
				case 12:		// cache
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isCacheable() && !item.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item.uri);
							} else {
								intent =
									new Intent("com.teldeto.lagusundaniningmeida.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", item.uri);
								intent.putExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				// Needs a bound cache service; without one nothing happens.
				case 13:		// cancel caching
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					return true;
				case 14:
				case 15:		// play
					playTrackAt(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only when the row is the current track of our playlist inside
				// the service.
				case 16: {		// pause
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				return true;
				case 17: {		// stop
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				return true;
				// Seeks to 0 when the row is the current track, and also resets the stored cache
				// progress of its uri when the cache service is bound; the list is redrawn when
				// either happened.
				case 18: {		// back to start of track
					if (audioService != null && playlist != null) {
						boolean audioPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (audioPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
						}
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.uriAt(position), 0);
							audioPlaying = true;
						}
						if (audioPlaying) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				return true;
				// Deletes the cached copy through the bound service, or by starting the cache
				// service with the DELETE action.
				case 19:		// remove from cache
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(item.uri);
							} else {
								intent =
									new Intent("com.teldeto.lagusundaniningmeida.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		return super.onContextItemSelected(menuItem);
	}

	// Hands the received playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist pl) {
		// Without a bound service or with a null list nothing happens. Both callers set playlist =
		// pl first, so isEqualTo compares the service's list with the incoming one; a differing
		// list that is not the same playlist by isSameAs returns early and is not handed over.
		// Otherwise pl takes the service's player state and replaces the service's list.
		if (audioService != null && pl != null) {
			Playlist plist = audioService.getPlaylist();
			if (plist != null) {
				Playlist.dump();
				if (!plist.isEqualTo(playlist)) {
					if (!plist.isSameAs(pl)) {
						return;
					}
					int receivedIndex = plist.getCurrentIndex();		// figure out if current track is still there (index and track)
					// The service's own current index is kept while its list still holds the
					// current item there; otherwise the item is searched in pl, first as an item,
					// then by uri. Example: service index -1 with its current item at row 5 of pl
					// gives 5; an item not found gives -1 and leaves pl's index as it was.
					if (receivedIndex == -1 || !AudioItem.isSameTrack(plist.getItem(receivedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							receivedIndex = pl.indexOf(currentItem);
							if (receivedIndex == -1) {
								receivedIndex = pl.indexOf(currentItem.uri);
							}
						} else {
							receivedIndex = -1;
						}
					}
					if (pl.isValidIndex(receivedIndex)) {		// adjust index
						pl.setCurrentIndex(receivedIndex);
					}
				}
				// pl takes the service's player state so the rows can show it.
				pl.playerState = audioService.getState();
			}
			audioService.setPlaylist(pl);
			audioService.startIndex = 0;
		}
	}

	/**
	 * SHUFFLE gets the active tint and SEQUENTIAL the inactive one; any other order resets the
	 * icon and returns before the common color filter.
	 */
	private void updateShuffleIcon(Playlist.PlayOrder order) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int tintColor = inactiveTint;
			switch (order) {
				case SEQUENTIAL:{
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = inactiveTint;
				}
				break;
				case SHUFFLE:{
					tintColor = activeTint;
				}
				break;
				default: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles our list and sets the same order on the service's list, shuffling that one too
	 * unless it holds the same tracks as ours (or ours is null). The mode is committed to
	 * preferences, where getShuffleMode reads it, and the optional message is toasted.
	 */
	private void setShuffleMode(Playlist.PlayOrder order, String message) {
		if (playlist != null) {
			playlist.playOrder = order;
			if (order == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerPlaylist = audioService != null ?
			audioService.getPlaylist() : null;
		if (playerPlaylist != null) {
			playerPlaylist.playOrder = order;
			if (order == Playlist.PlayOrder.SHUFFLE && (playlist != null ? !playerPlaylist.hasSameTracks(playlist) : true)) {
				playerPlaylist.shuffle();
			}
		}
		updateShuffleIcon(order);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name wins; with no entry the default SEQUENTIAL is used. The playlist and service
	 * fallbacks are reached only when getPrefs returns null. valueOf throws if the stored text
	 * names no PlayOrder.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlayOrder defaultOrder = Playlist.PlayOrder.SEQUENTIAL;
		Playlist.PlayOrder order = prefs != null ?
		Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", defaultOrder.name())) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			} else
			if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Named preferences holding PLAYLIST_MODE and REPEAT_MODE; the scroll position lives
	 * separately in getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.teldeto.lagusundaniningmeida.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands our list to the service on every press and starts at our current index,
			// or 0 without a playlist. Example: after prev/next moved our index to row 3 while
			// another list played, play starts row 3 of ours.
			if (id == R.id.play) {
				if (audioService != null) {
					Intent intent;
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.teldeto.lagusundaniningmeida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.teldeto.lagusundaniningmeida.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While our list is in the service, the service changes tracks; otherwise only our
				// current index moves and the list is redrawn, with no playback started.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	 * Same lookup as getShuffleMode: the stored REPEAT_MODE, default OFF, and the other sources
	 * only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode defaultOrder = Playlist.RepeatMode.OFF;
		Playlist.RepeatMode order = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultOrder.name())) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.repeatMode;
			} else if (audioService != null) {
				order = audioService.getRepeatMode();
			} else {
				order = Playlist.RepeatMode.OFF;
			}
		}
		return order;
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain one and differ by
	 * tint. An unknown mode returns early with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int tintColor = inactiveTint;
			switch (mode) {
				case OFF: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = inactiveTint;
				}
				break;
				case ONE_TRACK: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = activeTint;
				}
				break;
				case ALL_TRACKS: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					tintColor = activeTint;
				}
				break;
				default:{
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and our playlist, updates the icon, commits it to
	 * preferences and toasts the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the request, then either asks for storage permission (with an explanation dialog
	 * first when the platform suggests one) or, when already granted, applies the sound at once.
	 * The request type doubles as the permission request code, which onRequestPermissionsResult
	 * maps back to 1 ringtone, 2 notification, 3 alarm.
	 */
	private void requestStoragePermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType, set above to requestType, serves as the
								// request code.
								ActivityCompat.requestPermissions(Audio376415.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
		} else {
			switch (requestType) {
				case 1:
					applyRingtoneAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applyRingtoneAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applyRingtoneAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Permission was already granted
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 match the types passed by requestStoragePermission; the stored row
	 * index is used because the callback carries none.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtoneAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtoneAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyRingtoneAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared on every path, granted or not.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Checks, in order, mounted external storage, a valid row, a non-live source and, for the
	 * ringtone type, telephony; each failure shows a toast. The work itself is done by
	 * SetRingtoneService, which receives the item, the playlist folder and the type.
	 */
	private void applyRingtoneAs(int trackIndex, int type) {
		// check if there is an external storage available for read and write
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = !playlist.isValidIndex(trackIndex) ? null :
				playlist.getItem(trackIndex);
			if (item != null) {
				if (item.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.teldeto.lagusundaniningmeida.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.teldeto.lagusundaniningmeida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.teldeto.lagusundaniningmeida.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound type for messages; other values throw, and the callers pass only the three
	 * RingtoneManager types.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static String format(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * False without a bound cache service or with a null or empty key; otherwise true when the
	 * file the service maps the key to exists.
	 */
	private boolean isFileCached(String key) {
		return audioCacheService != null && key != null && key.length() > 0 &&
			new File(audioCacheService.getFilePath(key)).exists();
	}

	// Accessor for callers outside this class.
	static void deliverTrackInfo(Audio376415 activity, AudioItem item, ItemResult result) {
		// Entry point for track info callbacks; showTrackInfo moves the dialog work onto
		// mainHandler.
		activity.showTrackInfo(item, result);
	}

	static void resetTrackInfoScroll(Audio376415 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void clearInfoTask(Audio376415 activity) {
		activity.infoTask = null;
	}

	static void clearPendingTrackInfoItem(Audio376415 activity) {
		activity.pendingTrackInfoItem = null;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio376415_activity_title);
	}

	/**
	 * Dialog 2 shows track info in a custom layout and clears showingTrackInfo when closed. Dialog
	 * 3 is the indeterminate progress shown while infoTask runs; cancelling it cancels the task
	 * and removes the dialog, so the next showDialog(3) creates it anew.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2:
				// trackInfoView is kept for onPrepareDialog and onSaveInstanceState, which read
				// its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(id);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 is refilled on each show from the trackInfo fields; dialog 3 starts the fetch for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Skipped when the dialog is shown without showTrackInfo having set the flag.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView titleView = (TextView) (trackInfoView.findViewById(R.id.title_text));
				if (titleView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				// Each field has a heading, a line view and a text view; an empty field hides all
				// three so no empty section remains.
				View line1 = trackInfoView.findViewById(R.id.artist_heading);
				View line2 = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) (trackInfoView.findViewById(R.id.artist_text));
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (line1 != null) {line1.setVisibility(View.VISIBLE);}
					if (line2 != null) {line2.setVisibility(View.VISIBLE);}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line1 != null) {line1.setVisibility(View.GONE);}
					if (line2 != null) {line2.setVisibility(View.GONE);}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				line1 = trackInfoView.findViewById(R.id.album_heading);
				line2 = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) (trackInfoView.findViewById(R.id.album_text));
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (line1 != null) {line1.setVisibility(View.VISIBLE);}
					if (line2 != null) {line2.setVisibility(View.VISIBLE);}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line1 != null) {line1.setVisibility(View.GONE);}
					if (line2 != null) {line2.setVisibility(View.GONE);}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				line1 = trackInfoView.findViewById(R.id.year_heading);
				line2 = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) (trackInfoView.findViewById(R.id.year_text));
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (line1 != null) {line1.setVisibility(View.VISIBLE);}
					if (line2 != null) {line2.setVisibility(View.VISIBLE);}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line1 != null) {line1.setVisibility(View.GONE);}
					if (line2 != null) {line2.setVisibility(View.GONE);}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				line1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				line2 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (line1 != null) {line1.setVisibility(View.VISIBLE);}
					if (line2 != null) {line2.setVisibility(View.VISIBLE);}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line1 != null) {line1.setVisibility(View.GONE);}
					if (line2 != null) {line2.setVisibility(View.GONE);}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				line1 = trackInfoView.findViewById(R.id.description_heading);
				line2 = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) (trackInfoView.findViewById(R.id.description_text));
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (line1 != null) {line1.setVisibility(View.VISIBLE);}
					if (line2 != null) {line2.setVisibility(View.VISIBLE);}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the description's
							// height is known; trackInfoScrollY restores the position saved across
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (line1 != null) {line1.setVisibility(View.GONE);}
					if (line2 != null) {line2.setVisibility(View.GONE);}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				break;
			case 3:
				// Live streams fetch stream statistics through MetadataTask when the uri differs
				// from lastStatusHtml, and otherwise show the dialog with ItemResult.empty().
				// Other items use AssetInfoTask for local files and RemoteInfoTask for remote
				// ones, each reporting through a callback object.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						if (hasNewStatusHtml(item.uri)) {
							this.pendingTrackInfoItem = item;
							Audio376415StreamStatsCallback callback = new Audio376415StreamStatsCallback(this, item);
							MetadataTask metadataTask = new MetadataTask(callback);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ItemResult.empty());
						}
					} else {
						this.pendingTrackInfoItem = item;
						Audio376415TrackInfoCallback callback = new Audio376415TrackInfoCallback(this, item);
						if (item.isLocal()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try {
								String uri = item.uri;
								// Local asset paths are taken relative to the playlist folder when
								// it is set. Example: folder "audio" and uri "a.mp3" open
								// "audio/a.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									StringBuilder builder = new StringBuilder();
									builder.append(folder).append("/").append(uri);
									uri = builder.toString();
								}
								// openFd throws for assets stored compressed, which lands in the
								// fallback below.
								AssetFileDescriptor assetFile = getAssets().openFd(uri);
								assetTask.execute(new AssetFileDescriptor[]{assetFile});
							} catch (IOException e) {
								// On failure the task state is cleared and a fallback runnable for
								// the item is posted to mainHandler.
								e.printStackTrace();
								infoTask = null;
								this.pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Audio376415TrackInfoFallback(this, item));
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to describe, a failure runnable is posted instead.
					if (mainHandler != null) {
						mainHandler.post(new Audio376415TrackInfoFailure(this));
					}
				}
				return;
		}
	}

	/**
	 * True for a non-null value that differs from lastStatusHtml; null yields false.
	 */
	private boolean hasNewStatusHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastStatusHtml);
	}

	/**
	 * Clears the task state at once and posts the rest to mainHandler: remove the progress dialog,
	 * fill the trackInfo fields and show dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ItemResult info) {
		infoTask = null;
		this.pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String delimiter = System.getProperty("line.separator");
					// ItemResult.empty() is compared by reference, so only that shared instance or
					// null takes the short path with the plain title and no statistics.
					if (info == null || info == ItemResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						StringBuilder buffer = new StringBuilder(256);
						String streamName = info.getStreamName();
						buffer.ensureCapacity(256);

						// A non-empty stream name goes under the title after a blank line.
						// Example: title "Song" and stream "Radio" give "Song", two line
						// separators, then "Radio".
						trackInfoTitle = streamName.length() > 0 ?
							buffer.append(item.title).
								append(delimiter).
								append(delimiter).
								append(streamName).
								toString() :
							item.title;

						// The same buffer is cleared and reused for the statistics block: online
						// or offline, current and unique listeners, peak, maximum and bitrate, one
						// per line with no trailing separator.
						buffer.delete(0, buffer.length());
						buffer.append(getString(info.online == 0 ?
							R.string.metadata_status_offline :
							R.string.metadata_status_online)).
							append(delimiter);
						buffer.append(getString(R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners)).
							append(delimiter);
						buffer.
						append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).
							append(delimiter);
						buffer.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).
							append(delimiter);
						buffer.append(getString(R.string.metadata_bitrate,
							info.bitrate));
						buffer.ensureCapacity(buffer.length());
						trackInfoShoutcast = buffer.toString();
					}

					// Artist, album and year are blanked, so dialog 2 hides those sections; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewStatusHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected boolean isDetailActivity() {return false;}

	/**
	 * Negative positions are ignored; others start playback like the play context entries.
	 */
	@Override
	public void onItemClicked(int position) {
		if (position < 0) { return; }
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null && (subMenu = menuItem.getSubMenu()) != null) {
			int id = getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ?
				R.id.shuffle_mode_off :
				R.id.shuffle_mode_on;
			if ((menuItem = subMenu.findItem(id)) != null) {
				menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null && (subMenu = menuItem.getSubMenu()) != null) {
			Playlist.RepeatMode mode = getRepeatMode();
			int id = R.id.repeat_mode_off;
			switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
			}
			if ((menuItem = subMenu.findItem(id)) != null) {
				menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// Share text comes from the service's title when it has a track (unless that title is
			// the no-track text), plus the uri for a remote item; without a service track it
			// describes our current item; if still empty, the app name is used. Example: title "X"
			// on a remote stream gives the listening_to text for X, a space and the stream uri.
			case R.id.share: {	// AUDIO SHARE menu
				String description = "";
				if (audioService != null && audioService.hasTrack()) {
					String artist = audioService.getTitle();
					if (artist != null && artist.length() > 0 && !artist.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, artist);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						StringBuilder builder = new StringBuilder(256);
						description = builder.append(description.length() > 0 ? description + " " : description).append(audioItem.uri).toString();
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					description = describeItem(currentItem);
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppDefaults.getAppName(this, shareFallbackId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop: {			// AUDIO STOP menu
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// The scroll position is saved first so refreshAdapter can restore it once the
			// expanded playlist arrives.
			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylistFromFiles();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// The shuffle cases set handled to false after changing the mode, so the superclass
			// also receives the selection and decides the return value.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default:
				handled = false;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Binds AudioService with the START action unless a bind is done or pending, binds
	 * AudioCacheService when not bound, registers the three local receivers and refreshes the
	 * controls. onStop undoes each step, so each receiver field is non-null exactly while it is
	 * registered.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			// Bind to AudioService
			serviceBinding = true;
			Intent audioIntent = new Intent("com.teldeto.lagusundaniningmeida.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldeto.lagusundaniningmeida.broadcast.STATE_CHANGED");
			filter.addAction("com.teldeto.lagusundaniningmeida.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldeto.lagusundaniningmeida.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldeto.lagusundaniningmeida.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldeto.lagusundaniningmeida.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldeto.lagusundaniningmeida.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldeto.lagusundaniningmeida.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the recreation as a configuration change; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless a save is already running, cancels the sync task so
		// its onPostExecute skips the redraw, unbinds both services, unregisters the receivers and
		// drops cached views so they are looked up again after a restart.
		super.onStop();

		if (playlistExpandable && !Audio376415_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// updateControls and setTrackTitle look these views up again when needed.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running track info fetch and drops the service reference before the superclass
		// tears down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastStatusHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position of dialog 2 is read from its view only while it is shown; otherwise
		// no value is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Looks the seek bar up again, then either shows live values from the service, when our
	 * playlist is the service's, or resets everything to zero with the no-track title. In the live
	 * case it sets the bar maximum from the duration, starts progressRunnable while playing and
	 * attaches a seek listener, replacing any earlier one.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean active = audioService != null && isCurrentPlaylistPlaying();
			if (active) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only when no title view is cached,
					// nothing was shown yet or the no-track text is showing, so a status or error
					// message already on screen stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTimeMs = audioService.getDuration();
					if (totalTimeMs != -1) {
						setTotalTime(format(totalTimeMs));
					} else {
						setTotalTime("0:00");
					}
					// Starts the refresh once a second; progressRunnable keeps reposting itself
					// while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while our list is in the service; the
						// time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause while our playlist is playing, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean active = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestart() {
		// Returning to an expandable playlist: a manager status of EXPANDED expands again and
		// SAVED reloads with a one-day maximum age; other statuses do nothing here.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio376415_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistFromFiles();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void setCurrentTime(String value) {
		// The view is looked up on first use and cached; a missing view is skipped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setTrackTitle(String value) {
		// statusText is updated even when the title view is missing, so later comparisons and
		// saved state still see the value.
		statusText = value;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(value);
		}
	}

	private void stopBlinking() {
		// The view is made visible again because the blink may have stopped in its invisible
		// phase; nothing happens before the view has been looked up.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void applyThemeColors(int primaryColor) {
		// ~0 (-1) means no primary color: activeTint then comes from the toolbar theme, or keeps
		// its value when the theme attribute resolves to 0. inactiveTint is the theme blended with
		// activeTint, or equals activeTint without a theme. Play, pause, prev, next and the texts
		// take activeTint; shuffle and repeat take inactiveTint until their update methods run.
		if (primaryColor != ~0) {
			activeTint = primaryColor;
		} else {
			int theme = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeAttrs.getThemeColor(ThemeAttrs.resolveTheme(this, theme));
				activeTint = primaryColor;
			}
		}

		inactiveTint = activeTint;
		int resolvedTheme = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resolvedTheme != 0) {
			inactiveTint = ThemeAttrs.blendColor(ThemeAttrs.resolveTheme(this, resolvedTheme), activeTint);
		}

		ImageView buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		buttonView = (ImageView) findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	private void showRefreshAction() {
		// Before onCreateOptionsMenu has set refreshItem, the request is remembered in
		// startProgress and applied when the menu is built.
		if (refreshItem != null) {
			startProgress = false;
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		} else {
			startProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgress = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is shown as an always-visible action; refresh stays only when needRefreshAction is
		// set, and its item is kept in refreshItem for the spinner.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void loadPlaylist(long maxAgeMilliSecs) {
		// Asks the manager service to load Audio376415_playlist.json no older than
		// maxAgeMilliSecs; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.action.LOAD", null, this,
			Audio376415_PlaylistManager.class);
		intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.FILENAME", "Audio376415_playlist.json");
		intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void expandPlaylistFromFiles() {
		// Publishes a playlist built from the storage key, source, modes and id, without the
		// resource arrays, through setLoadedPlaylist before the service starts, then sends the ids
		// of the four resource arrays so the manager can fill and save it. The spinner runs until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or onStop hides it.
		Intent intent = new Intent("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio376415_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio376415/playlist_843319_702461_376415";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist pl = builder.build();
		Audio376415_PlaylistManager.setLoadedPlaylist(pl);
		intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376415_track_files);
		intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376415_track_titles);
		intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376415_track_descriptions);
		intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376415_track_types);
		intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.FILENAME", "Audio376415_playlist.json");
		intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.action.SAVE", null, this,
			Audio376415_PlaylistManager.class);
		intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.FILENAME", "Audio376415_playlist.json");
		// The playlist travels through the manager's static slot, not the intent, so it is set
		// before startService.
		Audio376415_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so a later refreshAdapter can restore it.
		savePlaylistPosition();
		retainingInstance = false;
	}

}
