/*
 * Checks Playlist by walking a three-track list with advance and previous under each repeat mode
 * and play order. It also expands .m3u and .pls entries served by a LocalServer, and writes a
 * fully set playlist through PlaylistStore and reads it back. The helpers render a playlist as one
 * string, so each assertion compares one line of text.
 */
package com.teldeto.lagusundaniningmeida;

import static com.teldeto.lagusundaniningmeida.Playlist.AdvanceMode.AUTOMATIC;
import static com.teldeto.lagusundaniningmeida.Playlist.AdvanceMode.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist's rules: moving through it, expanding .m3u and .pls entries, and its store. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAndPlayOrder() {
        Playlist p = expand(new String[] {"a", "b", "c"}, new String[] {"asset", "asset", "asset"});
        // Before any mode is set, manual moves go 0, 1, 2, and the advance past the last track
        // returns false, which walk writes as '-'.
        assertEquals("012-", walk(p, MANUAL, 3));
        assertEquals("2-", walk(p, AUTOMATIC, 1));
        assertEquals("210-", walk(p, null, 3));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an automatic advance succeeds but stays on 0, while the manual walk that
        // follows still steps and still stops at the end.
        assertEquals("000", walk(p, AUTOMATIC, 2));
        assertEquals("012-", walk(p, MANUAL, 3));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: automatic advance goes 2, 0, 1 and previous goes 1, 0, 2, 1.
        assertEquals("201", walk(p, AUTOMATIC, 2));
        assertEquals("1021", walk(p, null, 3));
        p.setCurrentIndex(-1);
        // From -1, meaning no current track, one manual advance lands on 0, so walk writes '-1'
        // and then '0'.
        assertEquals("-10", walk(p, MANUAL, 1));

        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(1);
        p.shuffle();
        String forward = walk(p, MANUAL, 3);
        // The shuffled order starts at the current track 1, followed by the other two in either
        // order, e.g. '102-'.
        assertTrue(forward, forward.matches("1(02|20)-"));
        // previous retraces that order backwards, so '102-' gives '201-'.
        assertEquals(new StringBuilder(forward.substring(0, 3)).reverse() + "-", walk(p, null, 3));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the manual walk, back at 1, runs the same order and wraps to 1, e.g.
        // '1021'.
        assertEquals(forward.substring(0, 3) + "1", walk(p, MANUAL, 3));
    }

    @Test
    public void m3uAndPlsEntriesExpandIntoTheirTracks() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The #EXTINF title goes to the relative songs/a.mp3, which resolves against /list/;
            // the blank line gives no track, and the bare absolute URL is titled by its file name.
            server.serve("/list/a.m3u", 200, "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:10,Song A\nsongs/a.mp3\n\nhttp://localhost:8000/lagu.mp3\n".getBytes());
            // File2 comes first in the text, but the expected items put track 1 first; File2 has
            // no Title2, so it is titled 'live'.
            server.serve("/radio.pls", 200, "audio/x-scpls", ("[playlist]\nFile2=http://localhost:8000/live\n"
                    + "File1=b.mp3\nTitle1=Song B\nNumberOfEntries=2\n").getBytes());
            Playlist p = expand(new String[] {LocalServer.url("/list/a.m3u"), "track1.wav",
                    LocalServer.url("/radio.pls")}, new String[] {"playlist", "asset", "playlist"});
            // Every expanded track keeps the description of the entry it came from, d0 or d2,
            // while the asset entry keeps t1 and d1.
            assertEquals("http://localhost:8000/list/songs/a.mp3 Song A REMOTE d0|http://localhost:8000/lagu.mp3 "
                    + "lagu.mp3 REMOTE d0|track1.wav t1 ASSET d1|http://localhost:8000/b.mp3 Song B REMOTE d2|"
                    + "http://localhost:8000/live live REMOTE d2|", items(p));
            // A playlist URL the server was not given makes build() return null for the whole
            // list.
            assertNull(expand(new String[] {LocalServer.url("/gone.m3u")}, new String[] {"playlist"}));
        }
    }

    @Test
    public void theStoreKeepsEveryField() throws Exception {
        Application app = AppHost.app();
        Playlist p = expand(new String[] {"a.wav", LocalServer.url("/lagu.mp3"), LocalServer.url("/live")},
                new String[] {"asset", "remote", "live"});
        p.folder = "elsewhere";
        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.playerState = AudioService.PlayerState.Paused;
        p.info = "i";
        p.tags = "t";
        p.notes = "n";
        p.extras = "e";
        p.setCurrentIndex(2);
        p.shuffle();
        p.getItem(1).album = "Album";
        p.getItem(1).artist = "Nining Meida";
        p.getItem(1).year = "1990";
        // One store writes p.json and a separate store reads it back, so every value set above
        // must pass through the file.
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore(p);
        saved.write(app, "p.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.read(app, "p.json");
        Playlist q = store.toPlaylist(app);
        assertEquals(saved.timestamp, store.timestamp);
        assertTrue(q.isEqualTo(p));
        assertEquals(fields(p), fields(q));
    }

    /** The playlist id "S" named "S/list" with the given files and types, expanded; titles t0.., descriptions d0.. */
    private static Playlist expand(String[] files, String[] types) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "t" + i;
            descriptions[i] = "d" + i;
        }
        return new Playlist.PlaylistExpander("S", "S/list").addTracks(files, titles, descriptions, types).build();
    }

    /** The current index, then after each move the new one, or "-" when it did not move (null mode: previous). */
    private static String walk(Playlist p, Playlist.AdvanceMode mode, int moves) {
        StringBuilder out = new StringBuilder().append(p.getCurrentIndex());
        for (int i = 0; i < moves; i++) {
            out.append((mode == null ? p.previous() : p.advance(mode)) ? "" + p.getCurrentIndex() : "-");
        }
        return out.toString();
    }

    private static String items(Playlist p) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            AudioItem t = p.getItem(i);
            out.append(t.uri + " " + t.title + " " + t.source + " " + t.description + "|");
        }
        return out.toString();
    }

    private static String fields(Playlist p) {
        StringBuilder out = new StringBuilder(p.id + p.name + p.folder + p.playOrder + p.repeatMode + p.playerState
                + p.getCurrentIndex() + p.info + p.tags + p.notes + p.extras);
        for (int i = 0; i < p.size(); i++) {
            AudioItem t = p.getItem(i);
            out.append("|" + t.uri + t.title + t.description + t.album + t.artist + t.year + t.source);
        }
        return out.toString();
    }
}
