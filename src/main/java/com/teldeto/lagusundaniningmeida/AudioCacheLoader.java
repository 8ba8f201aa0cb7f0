package com.teldeto.lagusundaniningmeida;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache file from the app's files into an AudioCacheMap, hands it over through
// AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR (with the request's
// FILENAME and MERGE_AND_DELETE).
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        Intent broadcast = new Intent("com.teldeto.lagusundaniningmeida.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.teldeto.lagusundaniningmeida.extra.FILENAME", filename);
        broadcast.putExtra("com.teldeto.lagusundaniningmeida.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.teldeto.lagusundaniningmeida.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
