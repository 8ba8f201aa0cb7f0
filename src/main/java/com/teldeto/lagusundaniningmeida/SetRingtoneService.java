/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the ringtone type from the extras. copyToSoundFolder picks the public
 * folder through directoryOf and copies the bytes there, and the copied file's Uri becomes that
 * type's default sound. A local broadcast in the default category reports the outcome.
 */
package com.teldeto.lagusundaniningmeida;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (its bundled file, or its remote file) into the public Ringtones, Notifications or Alarms
 * folder, makes it the default sound of that RingtoneManager type and broadcasts locally RINGTONE_SET, or ERROR
 * when it cannot.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.teldeto.lagusundaniningmeida.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to TYPE_RINGTONE, which directoryOf also maps to the
        // Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after both the copy and setting the
        // default succeed, so a caught IOException or SecurityException reports ERROR.
        String action = BROADCAST_ERROR;
        try {
            File file = copyToSoundFolder(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        // The copy keeps the track's own file name, e.g. a uri ending in /songs/a.mp3 gives a.mp3;
        // a uri with no path segment gives null.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            throw new IOException("No file name in " + item.uri);
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        // An existing folder is reused; otherwise mkdirs must create it.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // A file of that name already in the folder is overwritten, since FileOutputStream
        // truncates it.
        File file = new File(directory, name);
        HttpURLConnection connection = item.isLocal() ? null : Playlist.openHttp(new URL(item.uri));
        try (InputStream in = connection != null ? connection.getInputStream()
                : getAssets().open(Playlist.assetPath(folder, item.uri));
             OutputStream out = new FileOutputStream(file)) {
            Playlist.copy(in, out);
        } finally {
            // This finally runs after try-with-resources has closed both streams, so the
            // connection is released only once reading is done or has failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
