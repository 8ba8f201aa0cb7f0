/*
 * Tests both screens' playlist managers by sending EXPAND, SAVE, LOAD and CANCEL intents, then
 * reading back the broadcasts, the stored status and the static playlist each manager exposes.
 * setUp records five broadcast kinds for each screen into received. events() flattens them into
 * one space-separated string and clears the list, so each assertion covers only the latest
 * commands. The helpers choose a manager class or static accessor by whether the screen is
 * SCREENS[0], which lets each test run the same checks over both screens.
 */
package com.teldeto.lagusundaniningmeida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The two screens' playlist managers, started with the intents the screens start them with. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.teldeto.lagusundaniningmeida.";
    /**
     * Extra keys share one prefix for both screens, while action and broadcast names carry the
     * screen's name.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * first() tests for index 0; every helper sends any other name to the Audio376416 manager.
     */
    private static final String[] SCREENS = {"Audio376415", "Audio376416"};

    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        AppHost.install();
        app = AppHost.app();
        for (String screen : SCREENS) {
            // For example, the first screen's load broadcast is
            // com.teldeto.lagusundaniningmeida.Audio376415.PlaylistManager.broadcast.PLAYLIST_LOADED.
            String broadcast = PKG + screen + ".PlaylistManager.broadcast.";
            AppHost.listen(received, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                    broadcast + "PLAYLIST_SAVED", broadcast + "PLAYLIST_EXPANDED", broadcast + "ERROR");
        }
    }

    @Test
    public void audio376415ExpandsSavesAndLoadsItsPlaylist() {
        // The first screen expands to three local wav files, the remote mp3 and the live URL, in
        // array order.
        roundTrip("Audio376415",
                "track1.wav track2.wav track3.wav http://localhost:8000/lagu.mp3 http://localhost:8000/live");
        // The fifth entry's source must be LIVE after the round trip.
        assertEquals(AudioItem.Source.LIVE, Audio376415_PlaylistManager.getLoadedPlaylist().getItem(4).source);
    }

    @Test
    public void audio376416ExpandsItsBundledM3uSavesAndLoadsIt() {
        // Through the bundled M3U, the second screen expands to the three wav files only.
        roundTrip("Audio376416", "track1.wav track2.wav track3.wav");
        assertEquals("Track 2", Audio376416_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void loadRefusesAPlaylistOlderThanTheMaximumAge() throws Exception {
        for (String screen : SCREENS) {
            setPlaylist(screen, screenPlaylist(screen));
            run(intent(screen, "SAVE", "old.json"));
            // A save followed at once by a load with a one-day limit (86400000 ms) succeeds.
            run(intent(screen, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(screen, "PLAYLIST_SAVED PLAYLIST_LOADED", events());
            for (long hours : new long[] {-25, 1}) {   // saved a day ago; saved "later" by a clock set back since
                File file = new File(app.getFilesDir(), "old.json");
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
                // The timestamp becomes now + hours × 3600000: -25 gives 90000000 ms in the past,
                // beyond the limit, and 1 gives 3600000 ms in the future. Each must end in STALE.
                Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() + hours * 3600000L)
                        .toString().getBytes());
                run(intent(screen, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
                assertEquals(screen, "PLAYLIST_NOT_LOADED:STALE", events());
                assertEquals(PlaylistStatus.STALE, status(screen));
            }
            // The file still holds the timestamp one hour ahead, and without a limit it loads.
            run(loadIntent(screen, "old.json"));   // no maximum age
            assertEquals(screen, "PLAYLIST_LOADED", events());
        }
    }

    @Test
    public void missingBadAndUnnamedFilesAndNoPlaylistEndInTheirStatus() throws Exception {
        // Writes a file to private app storage that is not valid JSON, for the ERROR_LOADING case.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
        for (String screen : SCREENS) {
            // Before setPlaylist in each pass, a missing file is NOT_FOUND and a bad file is
            // ERROR_LOADING. An empty name gives an ERROR broadcast instead of NOT_LOADED, and
            // SAVE and EXPAND both fail.
            run(intent(screen, "LOAD", "missing.json"));
            run(intent(screen, "LOAD", "bad.json"));
            run(intent(screen, "LOAD", ""));
            run(intent(screen, "SAVE", "p.json"));
            run(expandIntent(screen, "p.json"));
            assertEquals(screen, "PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_NOT_LOADED:ERROR_LOADING ERROR:ERROR_LOADING"
                    + " ERROR:ERROR_SAVING ERROR:ERROR_EXPANDING", events());
            setPlaylist(screen, screenPlaylist(screen));
            // Once a playlist is set, SAVE with an empty name still fails. EXPAND with an empty
            // name succeeds, and the status stays EXPANDED because nothing is saved.
            run(intent(screen, "SAVE", ""));
            run(expandIntent(screen, ""));
            assertEquals(screen, "ERROR:ERROR_SAVING PLAYLIST_EXPANDED", events());
            assertEquals(PlaylistStatus.EXPANDED, status(screen));
        }
    }

    @Test
    public void cancelEndsAPendingLoadWithoutAPlaylist() throws Exception {
        for (String screen : SCREENS) {
            new Playlist.PlaylistStore(screenPlaylist(screen)).write(app, "p.json");
            // The manager instance is needed so that commands can be delivered directly through
            // onStartCommand.
            Service manager = first(screen) ? AppHost.service(Audio376415_PlaylistManager.class)
                    : AppHost.service(Audio376416_PlaylistManager.class);
            // The manager's own looper comes from its private mServiceLooper. Pausing it means
            // nothing queued there runs until both LOAD and CANCEL have been delivered.
            ShadowLooper looper = shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper"));
            looper.pause();
            manager.onStartCommand(intent(screen, "LOAD", "p.json"), 0, 1);
            manager.onStartCommand(intent(screen, "CANCEL", null), 0, 2);
            looper.unPause();
            looper.idle();
            AppHost.settle();
            // The load ends as CANCELLED_LOADING, and no playlist is left in the manager.
            assertEquals(screen, "ERROR:CANCELLED_LOADING", events());
            assertNull(playlist(screen));
        }
    }

    private void roundTrip(String screen, String uris) {
        Playlist raw = screenPlaylist(screen);
        // The notes marker checks that the field survives expand, save and load.
        raw.notes = "carried";
        setPlaylist(screen, raw);
        String file = screen + "_playlist.json";
        // EXPAND with SAVE_AFTER_EXPANDING broadcasts EXPANDED with the playlist id and then SAVED
        // with the file name. It leaves the status at SAVED and the file on disk.
        run(expandIntent(screen, file));
        assertEquals(raw.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(file, received.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", events());
        assertEquals(PlaylistStatus.SAVED, status(screen));
        assertTrue(new File(app.getFilesDir(), file).exists());
        Playlist expanded = playlist(screen);
        // Joins the expanded uris with single spaces so they can be compared with the expected
        // string.
        StringBuilder expandedUris = new StringBuilder();
        for (int i = 0; i < expanded.size(); i++) {
            expandedUris.append(i > 0 ? " " : "").append(expanded.uriAt(i));
        }
        assertEquals(uris, expandedUris.toString());

        // Clearing the static playlist means the checks below see only what LOAD put back.
        setPlaylist(screen, null);
        run(loadIntent(screen, file));
        assertEquals(raw.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_LOADED", events());
        // A just-loaded file has status FRESH, and the loaded playlist must equal the expanded one
        // and keep its notes.
        assertEquals(PlaylistStatus.FRESH, status(screen));
        assertTrue(playlist(screen).isEqualTo(expanded));
        assertEquals("carried", playlist(screen).notes);
    }

    /** The playlist a screen hands its manager before EXPAND: no tracks yet, the screen's id and storage key. */
    private Playlist screenPlaylist(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // For example, "Audio376415" gives "Audio376415/playlist_843319_702461_376415", because
        // substring(5) drops "Audio".
        builder.storageKey = screen + "/playlist_843319_702461_" + screen.substring(5);
        builder.id = PKG + screen;
        return builder.build();
    }

    private Intent intent(String screen, String action, String file) {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app,
                first(screen) ? Audio376415_PlaylistManager.class : Audio376416_PlaylistManager.class);
        // A null file leaves out FILENAME, as CANCEL needs; an empty string is still sent, for the
        // unnamed-file cases.
        return file == null ? intent : intent.putExtra(EXTRA + "FILENAME", file);
    }

    private Intent loadIntent(String screen, String file) {
        return first(screen) ? Audio376415_PlaylistManager.createLoadIntent(app, file)
                : Audio376416_PlaylistManager.createLoadIntent(app, file);
    }

    /** The screen's EXPAND of its arrays, saving afterwards under a file name. */
    private Intent expandIntent(String screen, String file) {
        Intent intent = intent(screen, "EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Each key becomes the screen's array name: FILES gives "Audio376415_track_files" and
            // TRACK_TYPES gives "Audio376415_track_types". The array's resource id then goes into
            // the matching _RES_ID extra.
            String name = screen + "_track_" + array.replace("TRACK_", "").toLowerCase();
            intent.putExtra(EXTRA + array + "_RES_ID",
                    app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return intent;
    }

    private void run(Intent intent) {
        app.startService(intent);
        AppHost.settle();
    }

    /** The broadcasts received since the last call, each as its action's last part and its status. */
    private String events() {
        StringBuilder out = new StringBuilder();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The regex drops everything up to the last dot, so "...broadcast.PLAYLIST_NOT_LOADED"
            // becomes "PLAYLIST_NOT_LOADED", and ":STATUS" is added when a status extra is
            // present.
            out.append(out.length() > 0 ? " " : "").append(intent.getAction().replaceAll(".*\\.", ""))
                    .append(status == null ? "" : ":" + status);
        }
        // Clearing makes each call report only the broadcasts sent after the previous call.
        received.clear();
        return out.toString();
    }

    private static boolean first(String screen) {
        return screen.equals(SCREENS[0]);
    }

    private PlaylistStatus status(String screen) {
        return first(screen) ? Audio376415_PlaylistManager.getStatus(app) : Audio376416_PlaylistManager.getStatus(app);
    }

    /**
     * The first manager's accessors are named getLoadedPlaylist and setLoadedPlaylist, the
     * second's getCurrentPlaylist and setCurrentPlaylist; these helpers hide that difference from
     * the tests.
     */
    private static Playlist playlist(String screen) {
        return first(screen) ? Audio376415_PlaylistManager.getLoadedPlaylist()
                : Audio376416_PlaylistManager.getCurrentPlaylist();
    }

    private static void setPlaylist(String screen, Playlist playlist) {
        if (first(screen)) {
            Audio376415_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            Audio376416_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }
}
