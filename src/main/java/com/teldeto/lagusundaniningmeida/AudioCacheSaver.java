package com.teldeto.lagusundaniningmeida;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

// Writes the AudioCacheMap that AudioCacheService.getCacheMap holds for a cache file to that file in
// the app's files, and answers SAVED, CANCELLED (no map to save) or ERROR, with the FILENAME.
// Started as a foreground service.
public class AudioCacheSaver extends CacheIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        answer(result, intent);
    }
}
