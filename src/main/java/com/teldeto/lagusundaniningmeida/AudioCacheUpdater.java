package com.teldeto.lagusundaniningmeida;

import android.content.Intent;

import com.teldeto.lagusundaniningmeida.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download (SET_DOWNLOADED: KEY, PATH) in the cache file it belongs to
// (AUDIO_CACHE_FILENAME), whether or not that file's map is loaded, and answers SAVED, CANCELLED (the
// downloaded file is gone) or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
// Started as a foreground service.
public class AudioCacheUpdater extends CacheIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.teldeto.lagusundaniningmeida.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.KEY");
        String path = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.PATH");
        String result = "CANCELLED";
        if (new File(path).exists()) {
            try {
                File file = getFileStreamPath(filename);
                // The cache files' lock (see AudioCacheMap.write), over read, change and write.
                synchronized (AudioCacheMap.class) {
                    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                    if (cacheMap == null) {
                        try {
                            cacheMap = AudioCacheMap.read(file);
                        } catch (FileNotFoundException e) {
                            cacheMap = new AudioCacheMap(null);
                        }
                    }
                    cacheMap.registerPath(key, path);
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setState(key, CacheState.DOWNLOADED);
                    cacheMap.write(file);
                }
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        answer(result, intent);
    }
}
