package com.teldeto.lagusundaniningmeida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a playlist list using a worker
 * thread. Call the service by sending intents to {@link Context}.{@code startService()}
 * with an Action of {@link #ACTION_LOAD}, {@link #ACTION_SAVE} or {@link #ACTION_EXPAND}.
 * For {@code ACTION_LOAD} the filename of the playlist to be loaded must be added as
 * a {@link #EXTRA_FILENAME} string.
 * 
 * For {@code ACTION_SAVE} the filename under which the current playlist in memory is
 * to be saved must be added as a {@link #EXTRA_FILENAME} String Extra to the Intent.
 * 
 * For {@code ACTION_EXPAND} the string array resource ids have to be added
 * through {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
 * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
 */
public class Audio376416_PlaylistManager extends IntentService {

	public static final String PACKAGE = "com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager";
	public static final String PACKAGE_ = PACKAGE + ".";
	public static final String ACTION_ = PACKAGE + ".action.";
	public static final String BROADCAST_ = PACKAGE + ".broadcast.";
	/**
	 * The preferences file that holds the "STATUS" key, which getStatus reads from any context.
	 */
	public static final String PREF_NAME = PACKAGE;
	/**
	 * Unlike actions and broadcasts, extras use a prefix without the Audio376416 part. Senders
	 * must build keys from these constants, not from PACKAGE.
	 */
	public static final String EXTRA_ = "com.teldeto.lagusundaniningmeida.PlaylistManager.extra.";

	public static final String ACTION_LOAD = ACTION_ + "LOAD";
	public static final String ACTION_SAVE = ACTION_ + "SAVE";
	public static final String ACTION_EXPAND = ACTION_ + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_ + "CANCEL";

	/**
	 * Filename of the playlist file.
	 */
	public static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";

	/**
	 * How old (in milliseconds) can the playlist be for loading it.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_
			+ "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";

	/**
	 * Unique ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";

	/**
	 * The status of the Playlist for checking if and why operations didn't complete
	 * successfully.
	 */
	public static final String EXTRA_STATUS = EXTRA_ + "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_
		    + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";

	/**
	 * Mirrored into preferences by setStatus, so other components can read it through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so other classes can read it through getCurrentPlaylist without binding, and it
	 * outlives this service instance.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public Audio376416_PlaylistManager() {
		super("Audio376416_PlaylistManager");
	}

	/**
	 * Create an intent for loading a playlist.
	 * 
	 * @param context The context the intent is created for.
	 * @param fileName Filename of the playlist file.
	 * 
	 * @return The intent set to the given context and with given Intent Extras.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio376416_PlaylistManager.class);
		intent.putExtra(Audio376416_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 means no age limit. Without this extra, onHandleIntent would default to
		// one day.
		intent.putExtra(Audio376416_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Load a playlist from a file (cannot be called from the UI thread).
	 * 
	 * @param fileName Filename of the playlist.
	 * @param maximumAge Maximum age of the loaded playlist in milliseconds (0 = no limit).
	 * 		Older playlists are not loaded and the status is set to STALE.
	 *
	 * @return The loaded playlist, or null if it wasn't loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maximumAge) {
		Playlist playlist = null;
		// A field, so that onDestroy and a CANCEL in onStartCommand can mark it cancelled while
		// the worker thread reads.
		store = new Playlist.PlaylistStore();
		if (store == null) {
			return playlist;
		}
		try {
			// Taken before the read, so the time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			store.read(this, fileName);
		    // Returns null here without setting a status. onHandleIntent reports a cancelled store
		    // as CANCELLED_LOADING.
		    if (store.isCancelled() || store.hasFailed()) {
		        return playlist;
		    }
			long age = now - store.timestamp;
			// A timestamp in the future (negative age) is stale as well. Example: maxAge
			// 86,400,000 and a timestamp 90,000,000 ms old gives STALE.
			if ((maximumAge > 0L) && ((age < 0L) || (age > maximumAge))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = store.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The service hears of the playlist before the LOADED broadcast goes out.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				Audio376416_PlaylistManager.PREF_NAME, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			// The status is stored by name. Renaming or removing a PlaylistStatus constant makes
			// valueOf throw for a value written before.
			localStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return localStatus;
	}

	/**
	 * These read the persisted status, so they reflect the last setStatus even when no service is
	 * running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return PACKAGE_;
	}

	/**
	 * Set the {@link #currentPlaylist}.
	 * 
	 * @param playlist Playlist instance to be set current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to a file (cannot be called from the UI thread).
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or an empty or null name ends as ERROR_SAVING. With a null name, the
		// error broadcast has no filename.
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		if (store == null) {
			return;
		}
		try {
			store.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast
					.setAction(Audio376416_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio376416_PlaylistManager.EXTRA_FILENAME,
					fileName);
			broadcaster.sendBroadcast(broadcast);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus elsewhere sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				Audio376416_PlaylistManager.PREF_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String fileName, String pid) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio376416_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so set the status before calling to tell the receiver which
		// step failed.
		broadcast.putExtra(Audio376416_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(Audio376416_PlaylistManager.EXTRA_FILENAME,
					fileName);
		}
		if (pid != null) {
			broadcast.putExtra(Audio376416_PlaylistManager.EXTRA_PLAYLIST_ID,
					pid);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the store is left running, so a save goes on past onDestroy.
		// Only ACTION_CANCEL cancels it.
		if ((status != PlaylistStatus.SAVING) && (store != null)
				&& (store.isReading() || store.isWriting())) {
			store.mode = Playlist.PlaylistStore.SaveMode.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(
					Audio376416_PlaylistManager.EXTRA_FILENAME);
			// A missing extra defaults to one day (86,400,000 ms).
			final long maxAge = intent.getLongExtra(
					Audio376416_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			final Playlist playlist = loadPlaylist(fileName, maxAge);
			// A cancel from any source wins over the result, even when a playlist was read.
			if (cancelled
					|| ((store != null) && store.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// Carries the status, so the receiver can tell STALE, NOT_FOUND and ERROR_LOADING
			// apart.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast
						.setAction(Audio376416_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio376416_PlaylistManager.EXTRA_STATUS,
						status.name());
				broadcast.putExtra(Audio376416_PlaylistManager.EXTRA_FILENAME,
						fileName);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast
						.setAction(Audio376416_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only on a successful load.
				currentPlaylist = playlist;
				broadcast.putExtra(Audio376416_PlaylistManager.EXTRA_FILENAME,
						fileName);
				broadcast.putExtra(
						Audio376416_PlaylistManager.EXTRA_PLAYLIST_ID,
						playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once, so the whole expansion works on one playlist even if setCurrentPlaylist
			// runs meanwhile.
			final Playlist currentPlaylistCopy = currentPlaylist;
			if (currentPlaylistCopy == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			final String pid = currentPlaylistCopy.id;
			// All four ids must be sent. A missing one stays 0, which names no resource, and
			// getStringArray throws for it.
			final int filesResId = intent.getIntExtra(
					Audio376416_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					Audio376416_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					Audio376416_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(
					Audio376416_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(
					Audio376416_PlaylistManager.EXTRA_FILENAME);
			// An empty name turns saving off. A null name still passes here, and savePlaylist
			// reports it as ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(
					Audio376416_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				// no return here: the checks below still report the missing playlist
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistCopy.id);
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id,
							currentPlaylistCopy.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);
						// The expanded playlist keeps the current playlist's info, tags, notes and
						// extras.
						expander.info = currentPlaylistCopy.info;
						expander.tags = currentPlaylistCopy.tags;
						expander.notes = currentPlaylistCopy.notes;
						expander.extras = currentPlaylistCopy.extras;
						playlist = expander.addTracks(files, titles, descriptions,
								types).build();
					}
				}
			}

			// A cancel during addTracks or build wins over any built playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pid);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,pid);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(Audio376416_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only after a successful expansion.
				currentPlaylist = playlist;
				broadcast.putExtra(Audio376416_PlaylistManager.EXTRA_PLAYLIST_ID,
						playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}
			/* we now have a playlist */
			if (saveAfterExpanding) {
				savePlaylist(playlist, fileName);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(Audio376416_PlaylistManager.EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents reach onHandleIntent one at a time on the worker thread. A queued CANCEL would
		// wait behind the work it should stop, so the marks are set here on the main thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.mode = Playlist.PlaylistStore.SaveMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
