package com.teldeto.lagusundaniningmeida;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache file from the app's files into an AudioCacheMap, hands it over through
// AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR (with the request's
// FILENAME and MERGE_AND_DELETE).
public class AudioCacheLoader extends CacheIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        answer(result, intent);
    }
}
