/*
 * Drives the cache two ways: through the screen's context handler, with a RoboMenuItem whose group
 * picks the command, and through intents started at AudioCacheService. Tracks come from
 * LocalServer or from a JDK HttpServer that trickles its body, and AppHost.settle runs services
 * and tasks between steps. Tests that must act while a download is still running deliver the
 * downloader's intent by hand instead. Results are read back from the service's items, files on
 * disk, the saved "audio_cache.dat" and the broadcasts collected in heard.
 */
package com.teldeto.lagusundaniningmeida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.teldeto.lagusundaniningmeida.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache, through the screen's context-item handler for the cache groups 11-19 (Audio376415; no
 * menu row offers them) and AudioCacheService's own actions.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String URI = LocalServer.url("/lagu.mp3");
    private static final String ACTION = "com.teldeto.lagusundaniningmeida.AudioCache.action.";
    private static final String EXTRA = "com.teldeto.lagusundaniningmeida.extra.";
    /**
     * The menu item's id; cacheAndPlayPlaysTheCopy expects the player to end at this list index.
     */
    private static final int REMOTE = 3;
    /**
     * 20000 bytes: "lagu" is 4 bytes, repeated 5000 times.
     */
    private static final byte[] SONG = "lagu".repeat(5000).getBytes();
    /**
     * Read once at class load, so tearDown can put back the value that setUp replaces.
     */
    private static final String TMP = System.getProperty("java.io.tmpdir");

    private final List<Intent> heard = new ArrayList<>();
    private Audio376415 screen;

    @Before
    public void setUp() {
        // Anything created under java.io.tmpdir during a test lands in the app's cache directory
        // instead.
        System.setProperty("java.io.tmpdir", AppHost.app().getCacheDir().getPath());
        // Every source reports a length of 60000 ms with no preparation delay, so the player can
        // prepare copies and URLs without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        install();
    }

    // A fresh start of the app, listening to the cache's broadcasts
    private void install() {
        AppHost.install();
        String broadcast = "com.teldeto.lagusundaniningmeida.AudioCache.broadcast.";
        // install does not clear heard, so broadcasts from before a restart stay in it unless a
        // test clears it.
        AppHost.listen(heard, broadcast + "ERROR", broadcast + "LOADED", broadcast + "DELETED");
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", TMP);
    }

    private void open() {
        screen = Robolectric.buildActivity(Audio376415.class).setup().get();
        AppHost.settle();
    }

    private void choose(int group) {
        RoboMenuItem item = new RoboMenuItem(REMOTE);
        item.setGroupId(group);
        // Fails the test if the handler does not claim the item.
        assertTrue(screen.onContextItemSelected(item));
    }

    private static void startCache(String action, String extra, String value) {
        AppHost.app().startService(new Intent(ACTION + action, null, AppHost.app(), AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
        AppHost.settle();
    }

    private static AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    private static File file(String name) {
        return AppHost.app().getFileStreamPath(name);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Takes the next intent the app started from Robolectric's queue, so a test can hand it to a
     * service itself instead of letting settle wait on it.
     */
    private static Intent nextStart() {
        return shadowOf(AppHost.app()).getNextStartedService();
    }

    // An audio server on the port that sends its body slowly, 1 KB at a time (40 KB at most).
    private static HttpServer slowServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length 0 makes the response chunked, so the downloader sees no content length and
            // sends TOTAL_BYTES 0; 40 KB at 25 ms per KB takes about a second.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 40; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(25);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        return server;
    }

    @Test
    public void downloadsTrackOnCacheCommand() throws Exception {
        // The server closes once settle returns, so the download must finish inside settle.
        try (LocalServer server = new LocalServer().serve("/lagu.mp3", 200, "audio/mpeg", SONG)) {
            open();
            // Group 12 downloads the track at REMOTE and pins it, and the result is also written
            // to audio_cache.dat.
            choose(12);
            AppHost.settle();
        }
        CacheItem item = cache().getItem(URI);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        String saved = read(file("audio_cache.dat"));
        assertTrue(saved, saved.contains("lagu.mp3") && saved.contains("DOWNLOADED"));

        // asked again, the copy on disk serves and the service stays out of the foreground
        choose(12);
        AppHost.settle();
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cacheAndPlayPlaysTheCopy() throws Exception {
        try (LocalServer server = new LocalServer().serve("/lagu.mp3", 200, "audio/mpeg", SONG)) {
            open();
            // Group 11 downloads the track and then plays the local copy, not the stream.
            choose(11);
            AppHost.settle();
        }
        AudioService player = AppHost.service(AudioService.class);
        assertTrue(cache().isCached(URI));
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(REMOTE, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void cancelsDownloadInProgress() throws Exception {
        HttpServer server = slowServer(LocalServer.PORT);
        try {
            open();
            choose(12);
            // the download runs on the downloader's own thread while the cancel arrives
            AppHost.service(FileDownloader.class).onStartCommand(nextStart(), 0, 1);
            File part = new File(cache().getFilePath(URI) + ".part");
            // Waits up to 500 × 10 ms = 5 s for the first bytes to reach the .part file, so the
            // cancel meets a running download.
            for (int i = 0; i < 500 && !part.exists(); i++) {
                Thread.sleep(10);
            }
            assertTrue(part.exists());
            choose(13);
            // settle delivers group 13's cancel to the downloader, whose onStartCommand records it
            // at once; the running loop sees it at its next read.
            AppHost.settle();
        } finally {
            server.stop(0);
        }
        // A cancelled download leaves neither the target nor its .part, and unpins the item.
        assertEquals(CacheState.CANCELLED, cache().getItem(URI).state);
        assertFalse(cache().getItem(URI).pinned);
        assertFalse(new File(cache().getFilePath(URI)).exists());
        assertFalse(new File(cache().getFilePath(URI) + ".part").exists());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        try (LocalServer server = new LocalServer().serve("/lagu.mp3", 200, "audio/mpeg", SONG)) {
            open();
            choose(12);
            AppHost.settle();
        }
        File copy = new File(cache().getFilePath(URI));
        assertTrue(copy.exists());
        // Group 19 deletes the copy; the item returns to READY and the last broadcast names the
        // deleted file in TO_PATH.
        choose(19);
        AppHost.settle();
        assertFalse(copy.exists());
        assertFalse(cache().isCached(URI));
        assertEquals(CacheState.READY, cache().getItem(URI).state);
        assertEquals(copy.getPath(), heard.get(heard.size() - 1).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void backToStartRewindsTrackAndProgress() {
        open();
        // After group 15, the player and the cache's stored progress are both moved to 5000 ms;
        // group 18 must bring the position under 1 s and the progress back to 0.
        choose(15);
        AppHost.settle();
        AudioService player = AppHost.service(AudioService.class);
        player.seekTo(5000);
        cache().setProgress(URI, 5000);
        AppHost.settle();
        assertTrue(player.getPosition() >= 5000);
        choose(18);
        AppHost.settle();
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache().getItem(URI).progress);
    }

    @Test
    public void serviceActionsDownloadSaveLoadAndDelete() throws Exception {
        open();
        try (LocalServer server = new LocalServer().serve("/lagu.mp3", 200, "audio/mpeg", SONG)) {
            startCache("DOWNLOAD", "FROM_URI", URI);
        }
        // Removed so that the following SAVE_CACHE must write the file itself.
        assertTrue(file("audio_cache.dat").delete());
        startCache("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(read(file("audio_cache.dat")).contains("lagu.mp3"));

        // the app starts again: the screen's cache service loads what was saved
        install();
        open();
        // The restarted screen's cache already knows the copy from the saved file, before
        // LOAD_CACHE is sent.
        assertTrue(cache().isCached(URI));
        // Cleared so that heard.get(0) is the reply to LOAD_CACHE.
        heard.clear();
        startCache("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertEquals("audio_cache.dat", heard.get(0).getStringExtra(EXTRA + "FILENAME"));

        File copy = new File(cache().getFilePath(URI));
        startCache("DELETE", "FROM_URI", URI);
        assertFalse(copy.exists());
        assertEquals(CacheState.READY, cache().getItem(URI).state);
    }

    @Test
    public void refusesPagesAndErrorStatus() throws Exception {
        open();
        // lagu.mp3 comes back as an HTML page and missing.mp3 as a 404, so both downloads must end
        // in ERROR with no file left.
        try (LocalServer server = new LocalServer().serve("/lagu.mp3", 200, "text/html; charset=utf-8", SONG)
                .serve("/missing.mp3", 404, "audio/mpeg", SONG)) {
            choose(12);
            AppHost.settle();
            startCache("DOWNLOAD", "FROM_URI", LocalServer.url("/missing.mp3"));
        }
        for (String uri : new String[] {URI, LocalServer.url("/missing.mp3")}) {
            assertEquals(CacheState.ERROR, cache().getItem(uri).state);
            assertFalse(cache().isCached(uri));
            assertFalse(new File(cache().getFilePath(uri)).exists());
        }
        assertEquals(3, heard.size());  // the first: no cache file yet
        // Entries 1 and 2 carry the downloader's reasons, which name the refused type and the
        // status.
        assertTrue(heard.get(1).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertTrue(heard.get(2).getStringExtra(EXTRA + "FILE").contains("404"));
    }

    @Test
    public void cancelsQueuedDownloadBeforeItStarts() throws Exception {
        // Port 0 lets the system choose a free port, which is read back on the next line.
        HttpServer slow = slowServer(0);
        String slowUri = "http://localhost:" + slow.getAddress().getPort() + "/slow.mp3";
        try (LocalServer server = new LocalServer().serve("/lagu.mp3", 200, "audio/mpeg", SONG)) {
            open();
            FileDownloader downloader = AppHost.service(FileDownloader.class);
            AppHost.app().startService(new Intent(ACTION + "DOWNLOAD", null, AppHost.app(), AudioCacheService.class)
                    .putExtra(EXTRA + "FROM_URI", slowUri));
            // The cache service handles DOWNLOAD now; its downloader intent is then delivered by
            // hand with startId 1, so the slow fetch occupies the downloader's thread.
            AppHost.start(nextStart());
            downloader.onStartCommand(nextStart(), 0, 1);
            // The lagu.mp3 request queues behind the slow fetch (startId 2); group 13's cancel is
            // recorded on delivery during settle with a time not before that request's, so when
            // its turn comes it is answered CANCELLED without a fetch.
            choose(12);
            downloader.onStartCommand(nextStart(), 0, 2);
            choose(13);
            AppHost.settle();
            assertEquals(CacheState.DOWNLOADED, cache().getItem(slowUri).state);
            assertEquals(CacheState.CANCELLED, cache().getItem(URI).state);
            assertFalse(new File(cache().getFilePath(URI)).exists());

            // a download asked for after the cancel goes ahead
            choose(12);
            AppHost.settle();
        } finally {
            slow.stop(0);
        }
        // By now the cancel's own intent has cleared its entry, and the new request is stamped
        // after it, so it downloads.
        assertEquals(CacheState.DOWNLOADED, cache().getItem(URI).state);
        assertTrue(cache().isCached(URI));
    }

    @Test
    public void missingCacheFilesAreReported() {
        open();
        // Opening with no cache file gives one ERROR broadcast and a "notfound_" flag for the
        // screen's old file name, and does not create the shared file.
        assertEquals(1, heard.size());
        assertEquals("com.teldeto.lagusundaniningmeida.AudioCache.broadcast.ERROR", heard.get(0).getAction());
        assertTrue(AppHost.app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Audio376415_cache.dat", false));
        assertFalse(file("audio_cache.dat").exists());
    }

    @Test
    public void mergesOldScreenCacheIntoSharedOne() throws Exception {
        File copy = new File(AppHost.app().getCacheDir(), "audio_cache/lagu.mp3");
        File other = new File(AppHost.app().getCacheDir(), "audio_cache/other.mp3");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), SONG);
        Files.write(other.toPath(), SONG);
        String otherUri = LocalServer.url("/other.mp3");
        // The screen's old file and the shared one disagree: each has one track DOWNLOADED that
        // the other marks ERROR.
        Files.write(file("Audio376415_cache.dat").toPath(), ("[" + entry(URI, "DOWNLOADED", true, copy)
                + "," + entry(otherUri, "ERROR", false, null) + "]").getBytes());
        Files.write(file("audio_cache.dat").toPath(), ("[" + entry(URI, "ERROR", false, null)
                + "," + entry(otherUri, "DOWNLOADED", true, other) + "]").getBytes());
        open();
        // Opening merges the old file into the shared one and deletes it.
        assertFalse(file("Audio376415_cache.dat").exists());
        // whichever file has a track downloaded, it stays downloaded
        assertTrue(cache().isCached(URI));
        assertEquals(copy.getPath(), cache().getFilePath(URI));
        assertTrue(cache().isCached(otherUri));
        startCache("SAVE_CACHE", "FILENAME", "");
        String saved = read(file("audio_cache.dat"));
        // Two matches of "pinned":true split the text into 3 pieces, so both tracks are saved
        // pinned.
        assertEquals(saved, 3, saved.split("\"pinned\":true").length);
    }

    /**
     * Builds one item as the saved file holds it; a null path is written as an empty "path" value.
     */
    private static String entry(String key, String state, boolean pinned, File path) {
        return "{\"key\":\"" + key + "\",\"state\":\"" + state + "\",\"pinned\":" + pinned + ",\"path\":\""
                + (path != null ? path.getPath() : "") + "\",\"progress\":0}";
    }
}
