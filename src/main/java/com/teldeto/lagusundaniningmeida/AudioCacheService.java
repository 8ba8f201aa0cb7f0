/*
 * Tracks the download state of audio entries for one named cache file at a time and drives the
 * helper services that download, save, load and update those entries. Callers reach it through the
 * binder or through start intents handled in onStartCommand, and results come back as local
 * broadcasts caught by four inner receivers. The receivers update the shared cacheMap and the
 * filename guards (current, saving, loading, queued), then rebroadcast AudioCache events.
 * Downloads are counted in activeDownloads and pendingDownloads. When the count drops to zero, the
 * map is saved if lastChangeTime is newer than lastSaveTime, and the foreground notification is
 * removed. Maps pass between this service and the helper services by filename through a static
 * registry, so a map must be registered before its helper is started.
 */
package com.teldeto.lagusundaniningmeida;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.teldeto.lagusundaniningmeida.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinding over whichever AudioCacheMap belongs to currentFilename. Every query and
 * mutation method falls back to a neutral result when cacheMap is null, which is the case after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Receives AudioCacheSaver results; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty when none. startSaver will not
     * start a second save for the same name while it is set, and the saver receiver only accepts
     * results whose FILENAME matches it.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the loader is working on, or empty. startLoader skips a name equal to
     * it, and loader CANCELLED, FILE_NOT_FOUND and ERROR results only count when they match it.
     */
    private String loadingFilename;
    /**
     * A file to load once the save in flight ends. Each saver outcome starts the loader for it if
     * it is non-empty and then clears it.
     */
    private String queuedFilename;
    /**
     * Name the current cacheMap belongs to; it is empty until switchCache picks a file. Download
     * intents carry it so that results can later be matched to the file they belong to.
     */
    private String currentFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate; every broadcast sent or received by this service goes through this local
     * manager, so it must exist before any method that broadcasts runs.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Both are wall-clock millis. lastChangeTime is stamped by each state change and each load or
     * merge, and lastSaveTime by each SAVED result. For example, a change at 5000 and a save at
     * 4000 make hasChangedSince true, so the next saveIfChanged starts a save.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused so that the start notification and later progress updates all modify
     * one notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads started or adopted and not yet finished. It rises in download, falls on
     * DOWNLOADED, CANCELLED or ERROR, and is clamped at zero. Reaching zero triggers saveIfChanged
     * and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight; set back to null whenever it empties. download returns early
     * for a key found here, so a second request does not start a duplicate download.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional external listener; stateListener forwards each state change to it after
     * broadcasting.
     */
    private CacheBinding.Listener listener;

    /**
     * Registry of cache maps keyed by cache filename, created on first put. It is static and
     * concurrent so the loader and saver can exchange maps with this service by name alone.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
     * values. A null or empty filename is ignored, so the registry is never keyed by an empty
     * name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(filename) : null;
        }
        return null;
    }

    /**
     * Sets notfound_<filename> in the private "AudioCacheService" preferences. mergeAndDelete
     * reads this flag and skips files marked this way. apply() writes asynchronously, but the
     * in-memory value is visible at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The local variable shadows the field, and this.cacheMap is the field. If nothing is
     * registered under the name, an empty map is created, registered and adopted, and the loader
     * is started to fill the registry. When LOADED later arrives for this name, the receiver calls
     * this again with mergeCurrent true. If the registry then holds a different map, the interim
     * entries are merged into that map and it becomes current.
     */
    private void setCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteCallback);
            this.cacheMap.stateListener = stateListener;
            putCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            // Re-attaches this service's callbacks, because a registered map may carry none or
            // ones attached earlier.
            cacheMap.deleteListener = deleteCallback;
            cacheMap.stateListener = stateListener;
            // The identity check avoids merging a map into itself when the registered map is
            // already the current one.
            if (mergeCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }

        currentFilename = filename;
    }

    /**
     * Only the current file is saved, and only when a state change happened after the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSince()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * The saver receives only the filename, so the map is first registered under that name for the
     * saver to find. Setting savingFilename blocks a duplicate save of the same file. Starting a
     * save for a different file replaces savingFilename, after which the earlier file's result no
     * longer matches. Starting as a foreground service is required for background starts on
     * Android O and later.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            saver.putExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saver);
        }
    }

    /**
     * Strictly greater, so equal timestamps count as unchanged.
     */
    private boolean hasChangedSince() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later. The
     * notification is ongoing and low-key: it alerts only once and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name whether or not it changed. startSaver ignores a
     * null or empty name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The set is created on first use. Adding a key that is already present has no effect.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is sent for failed loads and for
     * downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Skipped for an empty name or for the file already being loaded. If the file was the queued
     * one, the queue is cleared so that a later saver result does not start the same load again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loader.putExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loader);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Like setState and setDownloaded below, this does nothing once cacheMap is null.
     */
    public final void setProgress(String cacheKey, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(cacheKey, progress);
        }
    }

    public final void setState(String cacheKey, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(cacheKey, state);
        }
    }

    final void broadcastDownloaded(String cacheKey, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", cacheKey);
        broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setDownloaded(String cacheKey, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(cacheKey, downloaded);
        }
    }

    /**
     * Returns true if the key is already pending, if it is cached and its file still exists
     * (ALREADY_IN_CACHE is broadcast), or if a new download was started. It returns false when
     * there is no map, the key is empty, or caching is disabled. Setting force skips the cache
     * check, so an existing entry is downloaded again.
     */
    public final boolean download(String cacheKey, boolean force, boolean play, PendingIntent playIntent) {
        if (isPending(cacheKey)) {
            return true;
        }
        if (cacheMap != null && cacheKey != null && cacheKey.length() > 0) {
            if (!force && cacheMap.isCached(cacheKey)) {
                String filePath = cacheMap.getFilePath(cacheKey);
                File cached = new File(filePath);
                // A cached record whose file has disappeared falls through and is downloaded
                // again.
                if (cached.exists()) {
                    cacheMap.setState(cacheKey, CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", cacheKey);
                    broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // When caching is disabled, nothing is queued and the method returns false.
            if (CacheSettings.isEnabled()) {
                cacheMap.setState(cacheKey, CacheState.QUEUED);
                File outdir = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists, so the result is not
                // checked.
                outdir.mkdirs();
                // The new path is registered before the intent is built, so getFilePath on the
                // next lines returns it as TO_PATH.
                String cacheFilePath = cacheMap.getNewPath(cacheKey);
                cacheMap.registerPath(cacheKey, cacheFilePath);
                Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
                download.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", cacheKey);
                download.putExtra("com.teldeto.lagusundaniningmeida.extra.TO_PATH", cacheMap.getFilePath(cacheKey));
                download.putExtra("com.teldeto.lagusundaniningmeida.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY", play);
                // Tags the download with its cache file, so FileDownloaderReceiver can tell after
                // a switchCache whether the result belongs to the current map.
                download.putExtra("com.teldeto.lagusundaniningmeida.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.teldeto.lagusundaniningmeida.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    download.putExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY_INTENT", playIntent);
                }
                download.putExtra("com.teldeto.lagusundaniningmeida.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable for this audio download.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                download.putStringArrayListExtra("com.teldeto.lagusundaniningmeida.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised before startForeground, so the notification stays up until
                // every started download has reported back. startForeground reuses one id, so each
                // new download refreshes the same notification.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(download);

                // Marked pending only after the downloader service has been started, so a second
                // call for the key then returns true early.
                addPending(cacheKey);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String cacheKey, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", cacheKey);
        broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * filename must not be null, because its length is read directly. The file is skipped if
     * preferences mark it not found or if it is the current file. Otherwise the loader is asked to
     * load it in merge-and-delete mode, and the loader receiver handles the result.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean found = true;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    found = !preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (found && !filename.equals(currentFilename)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME", filename);
                load.putExtra("com.teldeto.lagusundaniningmeida.extra.MERGE_AND_DELETE", true);
                startService(load);
            }
        }
    }

    final void broadcastError(String cacheKey, String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.FILE", cacheKey);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * filename must not be null. Switching to the current name does nothing. With a named current
     * file, its map is registered and saved under the old name, and the new file is adopted
     * without merging. For example, switching from "a" to "b" saves "a" and then adopts "b". If a
     * map exists but no name has been set yet, its entries are merged into the new file's map. If
     * there is no map at all, the new file is simply adopted.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String cacheKey) {
        return pendingDownloads != null
                && cacheKey != null && pendingDownloads.contains(cacheKey);
    }

    /**
     * Same as download without force, autoplay or a play intent.
     */
    public final boolean enqueueDownload(String cacheKey) {
        return download(cacheKey, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The counters and pending set are not
     * touched here; they change when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String cacheKey) {
        if (cacheMap != null && cacheKey != null && cacheKey.length() > 0) {
            CacheState cacheState = cacheMap.getState(cacheKey);
            if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.teldeto.lagusundaniningmeida.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", cacheKey);
                cancel.putExtra("com.teldeto.lagusundaniningmeida.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.teldeto.lagusundaniningmeida.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true once a cached entry has been handled, even though an actual file deletion
     * finishes later and reports through a broadcast. It returns false if there is no map, the key
     * is empty, caching is disabled, or the key is not cached. A file that is already missing only
     * has its entry reset to not downloaded and READY. An empty path returns true with nothing
     * changed.
     */
    public final boolean deleteCache(String cacheKey) {
        if (cacheMap != null && cacheKey != null && cacheKey.length() > 0
                && CacheSettings.isEnabled()) {
            if (!cacheMap.isCached(cacheKey)) {
                return false;
            }
            String filePath = cacheMap.getFilePath(cacheKey);
            if (filePath != null && filePath.length() > 0) {
                File cached = new File(filePath);
                if (!cached.exists()) {
                    cacheMap.setDownloaded(cacheKey, false);
                    cacheMap.setState(cacheKey, CacheState.READY);
                } else {
                    // FileDeleteTask runs with a callback. On success the entry is reset and
                    // DELETED is broadcast; on failure an ERROR carrying the path is broadcast.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(cacheKey, false);
                                cacheMap.setState(cacheKey, CacheState.READY);
                                broadcastDeleted(cacheKey, filePath);
                            } else {
                                broadcastError(cacheKey, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    })
                            .execute(filePath);
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers always get an item.
     */
    public final CacheItem getItem(String cacheKey) {
        return this.cacheMap != null ? cacheMap.getItem(cacheKey) : CacheItem.empty();
    }

    public final boolean isTracked(String cacheKey) {
        return cacheMap != null ? cacheMap.isTracked(cacheKey) : false;
    }

    public final boolean isCached(String cacheKey) {
        return cacheMap != null ? cacheMap.isCached(cacheKey) : false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String cacheKey) {
        return cacheMap != null ? cacheMap.getFilePath(cacheKey) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME", filename);
        AudioCacheService.this.broadcastManager.sendBroadcast(loaded);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME", filename);
        AudioCacheService.this.broadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Reports only failures, as an ERROR whose FILE extra is the path. It is used when deleting a
     * cache file that has been merged away.
     */
    final FileDeleteTask.Callback fileRemovedCallback(final String filePath) {
        return new FileDeleteTask.Callback() {
            @Override
            public void onResult(boolean success) {
                if (!success) {
                    Intent e = new Intent();
                    e.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.ERROR");
                    e.addCategory(Intent.CATEGORY_DEFAULT);
                    e.putExtra("com.teldeto.lagusundaniningmeida.extra.ERROR_MESSAGE",
                            getString(R.string.unable_to_delete_file, filePath));
                    e.putExtra("com.teldeto.lagusundaniningmeida.extra.FILE", filePath);
                    broadcastManager.sendBroadcast(e);
                }
            }
        };
    }

    /**
     * Attached to every map this service adopts, so deletions performed inside a map are
     * rebroadcast as DELETED or ERROR.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String cacheKey, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(cacheKey, filePath);
            } else {
                broadcastError(cacheKey, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback above is already set here.
     * stateListener is declared below and is therefore attached in onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Each state change stamps lastChangeTime, so the next saveIfChanged will save. It then
     * broadcasts STATUS_CHANGE with the enum name and the key, and forwards the change to the
     * external listener.
     */
    private CacheBinding.Listener stateListener = new CacheBinding.Listener() {
        @Override
        public void onStateChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Non-null empty names keep the equals checks against these fields from meeting null.
     */
    public AudioCacheService() {
        queuedFilename = "";
        currentFilename = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Creates the low-importance, secret-on-lockscreen notification channel on Android O and
     * later. It then ensures a private map with stateListener attached and registers the four
     * receivers, each only if not already registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // The shared AudioCacheMap.EMPTY instance is replaced, so this service never attaches its
        // listeners to it or writes into it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.stateListener = stateListener;

        if (downloaderReceiver == null) {
            IntentFilter downloadBroadcastFilter = new IntentFilter("com.teldeto.lagusundaniningmeida.FileDownloader.broadcast.DOWNLOADED");
            downloadBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.FileDownloader.broadcast.DOWNLOADING");
            downloadBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.FileDownloader.broadcast.PROGRESS");
            downloadBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.FileDownloader.broadcast.CANCELLED");
            downloadBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.FileDownloader.broadcast.ERROR");
            downloadBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadBroadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter savingBroadcastFilter = new IntentFilter("com.teldeto.lagusundaniningmeida.AudioCacheSaver.broadcast.SAVED");
            savingBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.AudioCacheSaver.broadcast.CANCELLED");
            savingBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.AudioCacheSaver.broadcast.ERROR");
            savingBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, savingBroadcastFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadingBroadcastFilter = new IntentFilter("com.teldeto.lagusundaniningmeida.AudioCacheLoader.broadcast.LOADED");
            loadingBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadingBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.AudioCacheLoader.broadcast.CANCELLED");
            loadingBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.AudioCacheLoader.broadcast.ERROR");
            loadingBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadingBroadcastFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updatingBroadcastFilter = new IntentFilter("com.teldeto.lagusundaniningmeida.AudioCacheUpdater.broadcast.SAVED");
            updatingBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.AudioCacheUpdater.broadcast.CANCELLED");
            updatingBroadcastFilter.addAction("com.teldeto.lagusundaniningmeida.AudioCacheUpdater.broadcast.ERROR");
            updatingBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updatingBroadcastFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so late helper results cannot change state during
     * teardown. Clearing savingFilename also lets the following saveIfChanged start a save for the
     * current file. Detaching the listeners keeps a map that stays in the static registry from
     * calling back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Expects an intent with a non-null action. START and SET_ITEM only ensure the service is
     * running. SAVE_CACHE and LOAD_CACHE fall back to the current file when no FILENAME is given.
     * START_NOT_STICKY means the service is not recreated after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.teldeto.lagusundaniningmeida.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.teldeto.lagusundaniningmeida.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Saves unconditionally unless ONLY_IF_CHANGED is set, in which case it saves only
            // when something changed after the last confirmed save.
            if (!intent.getBooleanExtra("com.teldeto.lagusundaniningmeida.extra.ONLY_IF_CHANGED", false) || hasChangedSince()) {
                saveCache(filename);
            }
        } else if (action.equals("com.teldeto.lagusundaniningmeida.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.teldeto.lagusundaniningmeida.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.teldeto.lagusundaniningmeida.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed as download's force flag.
            download(
                    intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI"),
                    intent.getBooleanExtra("com.teldeto.lagusundaniningmeida.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.teldeto.lagusundaniningmeida.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles loader results. A normal LOADED is applied only if the file is still current. A
     * merge-and-delete LOADED folds that file's map into the current entries, deletes the file,
     * marks it not found and drops it from the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldeto.lagusundaniningmeida.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.teldeto.lagusundaniningmeida.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap loaded = getCacheMap(filename);
                            if (loaded != null) {
                                loaded.deleteListener = deleteCallback;
                                loaded.stateListener = stateListener;
                                // The current entries are merged into the loaded map, and that map
                                // then becomes current and is registered under currentFilename, so
                                // it holds both sets.
                                if (loaded != cacheMap) {
                                    if (cacheMap != null) {
                                        loaded.merge(cacheMap);
                                    }
                                }
                                cacheMap = loaded;
                                // Save back so we keep updates
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs asynchronously, and only a
                                // failure is reported.
                                File dbFile = getFileStreamPath(filename);
                                String dbPath = dbFile.getAbsolutePath();
                                if (dbFile.exists()) {
                                    new FileDeleteTask(fileRemovedCallback(dbPath))
                                            .execute(dbPath);
                                }
                                // Marking the file not found makes later mergeAndDelete calls skip
                                // it instead of loading it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (AudioCacheService.cacheMaps != null) {
                                        AudioCacheService.cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        // Stamping the change time makes the merged map eligible for the next
                        // saveIfChanged.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load finished for a name that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.teldeto.lagusundaniningmeida.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.teldeto.lagusundaniningmeida.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
                // In merge-and-delete mode a missing file is only recorded, so it is not retried
                // and no error is broadcast. A normal load reports a generic error only when the
                // name matches the load in flight.
                if (intent.getBooleanExtra("com.teldeto.lagusundaniningmeida.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.teldeto.lagusundaniningmeida.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped. Normal load errors count only
                // when they match loadingFilename.
                if (!intent.getBooleanExtra("com.teldeto.lagusundaniningmeida.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads belonging to cache files
     * other than the current one. SAVED triggers autoplay if requested and rebroadcasts
     * DOWNLOADED. For a pending key, SAVED, CANCELLED and ERROR also release the download from the
     * counters.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldeto.lagusundaniningmeida.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.KEY");
                if (key != null && key.length() > 0) {
                    String outputPath = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.PATH");
                    boolean play = intent.getBooleanExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY", false);
                    if (play) {
                        android.app.PendingIntent playIntent = (android.app.PendingIntent)
                                intent.getParcelableExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                // A cancelled PendingIntent just means playback is not started.
                                playIntent.send();
                            } catch (android.app.PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, outputPath);
                        --activeDownloads;
                        // Clamping at zero keeps stray results from driving the count negative. At
                        // zero the current map is saved if changed, and stopForeground(true)
                        // removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, outputPath);
                    }
                }
            } else if ("com.teldeto.lagusundaniningmeida.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.teldeto.lagusundaniningmeida.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. Each one is applied to the current map only when it was
     * tagged with the current file or its key is tracked by that map. DOWNLOADED results for
     * another file are additionally forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the cache file currently in use
            boolean current = filename != null && filename.equals(currentFilename);
            if ("com.teldeto.lagusundaniningmeida.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isTracked(key)) {
                        String filePath = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.TO_PATH");
                        // Also marks the key pending when the download was started elsewhere and
                        // not through download().
                        cacheMap.setState(key, CacheState.DOWNLOADING);
                        addPending(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } if ("com.teldeto.lagusundaniningmeida.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isTracked(key)) {
                        String outputPath = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheState.DOWNLOADED);
                        boolean play = intent.getBooleanExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY", false);
                        if (play) {
                            android.app.PendingIntent playIntent = (android.app.PendingIntent)
                                    intent.getParcelableExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (android.app.PendingIntent.CanceledException ignored) {

                                }
                            }
                        }
                        // Read before the key is removed from the set. A result for the current
                        // file also counts as pending, so its download is subtracted from the
                        // count.
                        boolean pending = current || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, outputPath);
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another file, SET_DOWNLOADED is sent to AudioCacheUpdater with all
                    // original extras plus filename, key and path, so the file that owns the entry
                    // records it. If the key is also tracked by the current map, both this block
                    // and the one above run.
                    if (!current) {
                        // Record the download in the cache file it belongs to
                        String outputPath = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                outputPath != null && outputPath.length() > 0) {
                            Intent set = new Intent("com.teldeto.lagusundaniningmeida.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            set.putExtras(intent.getExtras());
                            set.putExtra("com.teldeto.lagusundaniningmeida.extra.AUDIO_CACHE_FILENAME", filename);
                            set.putExtra("com.teldeto.lagusundaniningmeida.extra.KEY", key);
                            set.putExtra("com.teldeto.lagusundaniningmeida.extra.PATH", outputPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, set);
                        }
                    }
                }
            } else if ("com.teldeto.lagusundaniningmeida.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isTracked(key)) {
                        // Missing extras default to 0. The casts to int wrap for sizes above
                        // 2,147,483,647 bytes.
                        long progressBytes = intent.getLongExtra("com.teldeto.lagusundaniningmeida.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.teldeto.lagusundaniningmeida.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.TO_PATH");
                        // Takes the last path segment after '/', or after '\' if there is no '/'.
                        // For example, "/files/audio/song.mp3" gives "song.mp3". A path with
                        // neither separator is shown whole.
                        String displayName = "";
                        if (filePath != null) {
                            displayName = filePath;
                            int index = filePath.lastIndexOf('/');
                            if (index < 0) {
                                index = filePath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                displayName = filePath.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.teldeto.lagusundaniningmeida.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isTracked(key)) {
                        // Cancellation sets the entry to CANCELLED. The counters are released only
                        // for the current file or a pending key.
                        cacheMap.setState(key, CacheState.CANCELLED);
                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.teldeto.lagusundaniningmeida.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.isTracked(key)) {
                        // The downloader's message, when present, is rebroadcast in the FILE
                        // extra. Without a message the generic error is sent. The counters are
                        // released as for cancellation.
                        cacheMap.setState(key, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.teldeto.lagusundaniningmeida.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Only results for savingFilename count. SAVED stamps lastSaveTime, so
     * hasChangedSince stays false until the next change. Each of the three outcomes clears the
     * guard and starts the queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldeto.lagusundaniningmeida.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(saved);

                    savingFilename = "";
                    // A queued load is started only after the save in flight has ended.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.teldeto.lagusundaniningmeida.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.teldeto.lagusundaniningmeida.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
