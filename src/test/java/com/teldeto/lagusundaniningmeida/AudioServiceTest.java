/*
 * Drives AudioService under Robolectric through the intents and screen clicks that reach it, then
 * checks its state, its getters and the broadcasts it sends. setUp gives every fake media source a
 * 1000 ms length, records five broadcast kinds into heard and obtains the service instance. send
 * starts the service with an action and an optional track index. heard() turns the recorded
 * broadcasts into short strings and clears them for the next comparison. idle advances the main
 * looper's clock so tracks reach their end or a scheduled error, and dataSource reads the
 * service's private player to see which path or URL it opened.
 */
package com.teldeto.lagusundaniningmeida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.teldeto.lagusundaniningmeida.AudioService.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefixes that are joined with a short name to build the action, broadcast and extra keys;
     * heard() strips B back off each received action.
     */
    private static final String A = "com.teldeto.lagusundaniningmeida.audio.action.";
    private static final String B = "com.teldeto.lagusundaniningmeida.broadcast.";
    private static final String X = "com.teldeto.lagusundaniningmeida.extra.";
    /**
     * The remote track's URL: tests attach an exception or a cached file to this exact source.
     */
    private static final String REMOTE = "http://localhost:8000/lagu.mp3";

    /**
     * Every broadcast received since heard() last cleared the list, in arrival order.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        AppHost.install();
        app = AppHost.app();
        // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
        // idle(1001) always carries a playing track just past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Only these five actions are recorded, and each starts with B, which heard() relies on
        // when it cuts off the prefix.
        AppHost.listen(heard, B + "STATE_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED", B + "POSITION_CHANGED",
                B + "TRACK_CHANGED", B + "ERROR");
        service = AppHost.service(AudioService.class);
    }

    /**
     * Builds a playlist over the first screen's track arrays with the given id, order and repeat
     * mode; the tests play index 1 as "Track 2", index 3 as the remote track and index 4 as "Live
     * stream".
     */
    private static Playlist playlist(Context context, String id, Playlist.PlayOrder order, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio376415_track_files, R.array.Audio376415_track_titles,
                R.array.Audio376415_track_descriptions, R.array.Audio376415_track_types);
        builder.storageKey = "Audio376415/playlist";
        builder.id = id;
        builder.playOrder = order;
        builder.repeatMode = repeat;
        return builder.build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(A + action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, which is how PAUSE, NEXT, PREVIOUS and STOP
        // are sent.
        if (index >= 0) {
            intent.putExtra(X + "TRACK_INDEX", index);
        }
        app.startService(intent);
        AppHost.settle();
    }

    /** The broadcasts heard since the last call, each as its action and its extra. */
    private List<String> heard() {
        List<String> said = new ArrayList<>();
        for (Intent intent : heard) {
            String action = intent.getAction().substring(B.length());
            // The extras are tried in this order: state, then now-playing text, then error
            // message. A SEEK_POSITION extra overrides them and is shown as its number, so
            // seekTo(400) reads "POSITION_CHANGED 400".
            String extra = intent.getStringExtra(X + "STATE");
            if (extra == null) {
                extra = intent.getStringExtra(X + "NOW_PLAYING_TEXT");
            }
            if (extra == null) {
                extra = intent.getStringExtra(X + "ERROR_MESSAGE");
            }
            if (intent.hasExtra(X + "SEEK_POSITION")) {
                extra = "" + intent.getIntExtra(X + "SEEK_POSITION", -1);
            }
            // A broadcast without any of these extras, such as TRACK_CHANGED, is listed by its
            // action alone.
            said.add(extra == null ? action : action + " " + extra);
        }
        // Clearing makes each call return only what arrived after the previous call, so a bare
        // heard() discards earlier broadcasts.
        heard.clear();
        return said;
    }

    private void idle(long millis) {
        // Moving the main looper's clock forward lets the fake player reach a completion or error
        // that is scheduled at that offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }

    private DataSource dataSource() {
        // The service keeps its MediaPlayer in a private field named player; its shadow shows
        // which file or URL was set last.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        return shadowOf(player).getDataSource();
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheScreenShowsItsTitle() {
        // setup() takes the screen through its lifecycle before a row is clicked.
        Audio376415 screen = Robolectric.buildActivity(Audio376415.class).setup().get();
        AppHost.settle();
        // Row 1 is the second track, so both the service and the screen's title view must show
        // "Track 2", and this bundled file is not streamed.
        screen.onItemClicked(1);
        AppHost.settle();
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertFalse(service.isStreaming());
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void eachActionSetsItsStateAndBroadcastsIt() {
        service.setPlaylist(playlist(app, "p", Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF));
        send("PLAY", 1);
        // A fresh PLAY goes to Preparing, then announces the track and its text, then reaches
        // Playing.
        assertEquals(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 2",
                "STATE_CHANGED Playing"), heard());
        assertEquals(1000, service.getDuration());
        // seekTo is called on the service directly rather than through an intent, and its
        // POSITION_CHANGED is seen after settling.
        service.seekTo(400);
        AppHost.settle();
        assertEquals(List.of("POSITION_CHANGED 400"), heard());
        assertEquals(400, service.getPosition());
        send("PAUSE", -1);
        assertEquals(List.of("STATE_CHANGED Paused"), heard());
        assertTrue(service.isPaused());
        // PLAY on the paused current index resumes it: one Playing broadcast, and the 400 ms
        // position is kept.
        send("PLAY", 1);
        assertEquals(List.of("STATE_CHANGED Playing"), heard());
        assertEquals(400, service.getPosition());
        send("NEXT", -1);
        assertEquals("Track 3", service.getTitle());
        // NEXT from Track 2 reaches Track 3. Its fourth broadcast is Playing, the same place that
        // state takes after a fresh PLAY.
        assertEquals("STATE_CHANGED Playing", heard().get(3));
        // Two PREVIOUS steps from Track 3 reach Track 1. One more step at the first track
        // broadcasts nothing at all.
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals("Track 1", service.getTitle());
        heard();
        send("PREVIOUS", -1);
        assertEquals(List.of(), heard());
        send("STOP", -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), heard());
        assertFalse(service.hasTrack());
        // After STOP the service has no track and reports -1 for both position and duration.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aTrackEndingGoesOnByRepeatModeAndPlayOrder() {
        Playlist list = playlist(app, "p", Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        send("PLAY", 3);
        // Index 3 ends after 1001 ms, and sequential order moves on to index 4, "Live stream". The
        // next end, at the last index with repeat OFF, stops playback.
        idle(1001);
        assertEquals("Live stream", service.getTitle());
        assertTrue(service.isPlaying());
        idle(1001);
        assertTrue(service.isStopped());

        // The mode is changed on the same object that was passed to setPlaylist, with no second
        // setPlaylist call.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 4);
        heard();
        idle(1001);
        assertEquals(4, list.getCurrentIndex());
        // Repeating one track keeps index 4 but still broadcasts TRACK_CHANGED when the track
        // restarts.
        assertTrue(heard().contains("TRACK_CHANGED"));
        assertTrue(service.isPlaying());

        // ALL_TRACKS, set through the service, wraps from the last index to Track 1 when the live
        // stream ends.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1001);
        assertEquals("Track 1", service.getTitle());

        // Shuffle with repeat OFF must play five distinct titles, one per 1001 ms step, and then
        // stop; a set size of 5 shows that no title came twice.
        list = playlist(app, "s", Playlist.PlayOrder.SHUFFLE, Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        send("PLAY", 0);
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            assertTrue(service.isPlaying());
            played.add(service.getTitle());
            idle(1001);
        }
        assertEquals(5, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotPlayStopsAndShowsItsError() {
        // Opening the remote URL as a data source throws this IOException, so clicking row 3 fails
        // before the track is prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        Audio376415 screen = Robolectric.buildActivity(Audio376415.class).setup().get();
        AppHost.settle();
        TextView title = screen.findViewById(R.id.track_title);
        screen.onItemClicked(3);
        AppHost.settle();
        assertEquals(PlayerState.Stopped, service.getState());
        // The failure is reported as a Stopped state followed by an ERROR that names the track's
        // title, and the screen shows that message in its title view.
        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play Remote track"), heard());
        assertEquals("Unable to play Remote track", title.getText().toString());

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The live stream starts playing and then reports MEDIA_ERROR_UNKNOWN at 500 ms; idle(600)
        // passes that offset but stays short of the 1000 ms end.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/live"), failing);
        screen.onItemClicked(4);
        AppHost.settle();
        assertTrue(service.isPlaying());
        idle(600);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("Unable to play Live stream", title.getText().toString());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileUntilTheFileIsGone() throws IOException {
        File file = File.createTempFile("lagu", ".mp3");
        // The cache map registers the temp file as the downloaded copy of REMOTE and is stored
        // under "audio_cache.dat".
        AudioCacheMap map = new AudioCacheMap(null);
        map.registerPath(REMOTE, file.getPath());
        map.setDownloaded(REMOTE, true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        service.setPlaylist(playlist(app, "p", Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF));
        send("PLAY", 3);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // While the file exists, the player opens the local path, and the track does not count as
        // streaming.
        assertEquals(DataSource.toDataSource(file.getPath()), dataSource());

        send("STOP", -1);
        // Once the file is deleted, the same index falls back to streaming the remote URL.
        assertTrue(file.delete());
        send("PLAY", 3);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(REMOTE), dataSource());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() throws IOException {
        // The playlist "saved" is written to the file that the load intent names, while the
        // service is given a different playlist, "shown".
        new Playlist.PlaylistStore(playlist(app, "saved", Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF))
                .write(app, "Audio376415_playlist.json");
        service.setPlaylist(playlist(app, "shown", Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF));
        Intent load = Audio376415_PlaylistManager.createLoadIntent(app, "Audio376415_playlist.json");
        // This PLAY names a playlist id the service does not hold, and carries a PendingIntent for
        // the manager's LOAD, so loading must come before playback.
        Intent play = new Intent(A + "PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 2)
                .putExtra(X + "PLAYLIST_ID", "saved")
                .putExtra(X + "TITLE", "Track 3")
                .putExtra(X + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // Right after the start, the service is still stopped, and the next service started is the
        // manager's load.
        AppHost.start(play);
        assertTrue(service.isStopped());
        assertEquals(load.getAction(), shadowOf(app).peekNextStartedService().getAction());
        // After settling, the loaded playlist has replaced "shown", and index 2, "Track 3", is
        // playing.
        AppHost.settle();
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("Track 3", service.getTitle());
        assertTrue(service.isPlaying());

        // Request code 2 keeps this PendingIntent apart from the one above, so cancelling it does
        // not affect that one.
        PendingIntent cancelled = PendingIntent.getService(app, 2, load, PendingIntent.FLAG_IMMUTABLE);
        cancelled.cancel();
        heard();
        // With an unknown id and a load that cannot start, the service stops and reports the error
        // under the TITLE extra's text.
        app.startService(play.putExtra(X + "PLAYLIST_ID", "elsewhere").putExtra(X + "PLAYLIST_LOAD_INTENT", cancelled));
        AppHost.settle();
        assertTrue(service.isStopped());
        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play Track 3"), heard());
    }
}
