/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a stored playlist through a
 * PlaylistStore, refuses it as stale when it is older than the requested age, and keeps the result
 * in the static loadedPlaylist. Expand rebuilds that loaded playlist with tracks from four
 * string-array resources and can then save it, while save writes loadedPlaylist to a file. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * getStatus, isLoading, isExpanding and isSaving helpers can read progress from any context. A
 * cancel intent is caught on the main thread in onStartCommand, which flags the running store or
 * expander so the worker sees it.
 */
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

public class Audio376415_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names below only; the extra keys spell out their own
     * literal prefix, so changing this does not rename them.
     */
    private static final String packagePrefix = 
            "com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.";

    /**
     * Needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional.
     */
    public static final String ACTION_LOAD = 
            packagePrefix + "action.LOAD";

    public static final String ACTION_SAVE = 
            packagePrefix + "action.SAVE";

    /**
     * Works on loadedPlaylist, so a successful load must come before it; reads the four *_RES_ID
     * extras plus the optional EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING.
     */
    public static final String ACTION_EXPAND = 
            packagePrefix + "action.EXPAND";

    /**
     * Acted on in onStartCommand rather than in onHandleIntent, so it can reach work that is
     * already running.
     */
    public static final String ACTION_CANCEL = 
            packagePrefix + "action.CANCEL";

    /**
     * Carries the filename and the playlist id.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
            packagePrefix + "broadcast.PLAYLIST_LOADED";

    /**
     * Carries the status name, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            packagePrefix + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = 
            packagePrefix + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries the status name plus whichever of filename and playlist id were known when it was
     * sent.
     */
    public static final String BROADCAST_ERROR = 
            packagePrefix + "broadcast.ERROR";

    public static final String EXTRA_STATUS = 
            "com.teldeto.lagusundaniningmeida.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME = 
            "com.teldeto.lagusundaniningmeida.PlaylistManager.extra.FILENAME";

    /**
     * With 0 or a negative value the age check is off; when the extra is absent, a load uses one
     * day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.teldeto.lagusundaniningmeida.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.teldeto.lagusundaniningmeida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = 
            "com.teldeto.lagusundaniningmeida.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = 
            "com.teldeto.lagusundaniningmeida.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.teldeto.lagusundaniningmeida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.teldeto.lagusundaniningmeida.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = 
            "com.teldeto.lagusundaniningmeida.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance in the process and can be read through
     * getLoadedPlaylist; it is replaced only after a successful load or expand.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read by the worker; once true it stays true for the life of this
     * instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Replaced by each load or save; onStartCommand and onDestroy read it to mark the current
     * operation cancelled.
     */
    private volatile Playlist.PlaylistStore store = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio376415_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio376415_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return packagePrefix;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Mirrors the status into preferences so the static helpers, which have no service instance,
     * can read it.
     */
    private void setStatus(final PlaylistStatus pStatus) {
        status = pStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", pStatus.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until some status has been stored; setStatus only ever stores an enum name,
     * which valueOf maps back.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio376415_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so this intent accepts a stored playlist
        // of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so this takes effect
        // while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.mode = Playlist.PlaylistStore.SaveMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels anything still running.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store that is writing during SAVING is left alone, so a save in progress is not cut
        // short here.
        if (status != PlaylistStatus.SAVING && store != null && (store.isReading() || store.isWriting())) {
            store.mode = Playlist.PlaylistStore.SaveMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the status field when sending, so callers set the error status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the read is cancelled or fails, when the data is stale, or on an
     * exception; only a FRESH load yields a playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the age.
                final long nowMillis = System.currentTimeMillis();
                store.read(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: with the one-day default of 86,400,000 ms and a timestamp
                    // 90,000,000 ms old, the age exceeds the limit and the result is STALE; a
                    // timestamp in the future gives a negative age, which is also STALE.
                    long ageMillis = nowMillis - store.timestamp;
                    if (maxAgeMillis > 0 && 
                            (ageMillis < 0 || ageMillis > maxAgeMillis)) { 
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it can receive a playlist that is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is its own status, distinct from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, so even a playlist that was read
                    // completely is dropped and not stored in loadedPlaylist.
                    if (cancelled || (store != null && store.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers can fetch it
                                // through getLoadedPlaylist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING; if the store
                            // reported a failure without throwing, it is still LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else  if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Later expands and loads replace the static field, so the work uses this
                // snapshot.
                Playlist rawPlaylist = loadedPlaylist;
                Playlist playlist = null;
                if (rawPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = rawPlaylist.id;
                    // Each id falls back to 0 when its extra is absent, so callers pass all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false; a null filename with the flag set still goes
                    // to savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfter = "".equals(filename) ? false : 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                    } else if (rawPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(rawPlaylist.id, 
                                    rawPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // Copied across so the rebuilt playlist keeps the loaded
                                // playlist's metadata while its tracks come from the resources.
                                expander.info = rawPlaylist.info;
                                expander.tags = rawPlaylist.tags;
                                expander.notes = rawPlaylist.notes;
                                expander.extras = rawPlaylist.extras;
                                playlist = expander.addTracks(files, titles, descs, types)
                                        .build();
                            }
                        }
                    }
                    // An expander cancelled during addTracks or build takes priority over a
                    // playlist it may still have returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save
                            // writes the expanded version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist and a null or empty filename before any store is created; only an
     * IOException from the write is turned into ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, filename);
                // SAVED is set before the broadcast, so a receiver that calls getStatus sees the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

}
