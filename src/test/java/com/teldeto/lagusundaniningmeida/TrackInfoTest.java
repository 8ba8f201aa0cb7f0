/*
 * Robolectric tests for the track info dialog that the context menu of a list row opens on the
 * Audio376415 and Audio376416 screens. Tag values are fed in through ShadowMediaMetadataRetriever,
 * and stream pages are served by LocalServer. Each test opens a screen, picks the info item on a
 * row, and lets the background task finish through AppHost.settle. It then reads the dialog's text
 * views. Several tests also check what the screen does after a malformed page or after a cancelled
 * task.
 */
package com.teldeto.lagusundaniningmeida;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Group id of the context menu item that chooseInfo selects; if several items share it, the
     * last one wins.
     */
    private static final int TRACK_INFO = 6;

    @Before
    public void setUp() {
        // Runs before the data source transform is set, so each test starts from the same app
        // state.
        AppHost.install();
        // an asset's data source is keyed by its file descriptor object: key it by its offset instead
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // Both screens get the same tags and the same expected text, so the dialog code is checked
        // on each screen.
        for (Class<? extends Activity> screen : Arrays.asList(Audio376415.class, Audio376416.class)) {
            // each screen's bundled tracks are in its own folder
            try (AssetFileDescriptor file = AppHost.app().getAssets().openFd(screen.getSimpleName() + "/track2.wav")) {
                // With the transform from setUp, the key depends only on the start offset. The
                // screen opens the same asset with a new descriptor object but the same offset, so
                // its lookup hits these tags.
                DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Nining Meida");
                ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Kalangkang");
                ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1987");
            }
            // Row 1 is the second adapter position, hence the title "Track 2".
            Dialog info = showInfo(open(screen), 1);
            assertEquals("Track 2", text(info, R.id.title_text));
            assertEquals("Nining Meida", text(info, R.id.artist_text));
            assertEquals("Kalangkang", text(info, R.id.album_text));
            assertEquals("1987", text(info, R.id.year_text));
        }
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        // Tags are keyed by the URL string, so they can be registered before the server exists.
        String url = LocalServer.url("/lagu.mp3");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Nining Meida");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1990");
        // The body is 512 zero bytes; the asserted tags come from the shadow, not from this
        // content.
        try (LocalServer server = new LocalServer().serve("/lagu.mp3", 200, "audio/mpeg", new byte[512])) {
            Dialog info = showInfo(open(Audio376415.class), 3);
            assertEquals("Remote track", text(info, R.id.title_text));
            assertEquals("Nining Meida", text(info, R.id.artist_text));
            // No album tag was registered, so the album view is hidden and text returns null.
            assertNull(text(info, R.id.album_text));
            assertEquals("1990", text(info, R.id.year_text));
        }
    }

    @Test
    public void liveStreamShowsListenersAndBitrate() throws Exception {
        // Reading the assertions below: fields one, three, four, five and six give listeners 5,
        // peak 10, maximum 100, unique 7 and bitrate 128. The second field, 1, goes with "Stream
        // is online". Everything after the sixth comma stays whole as the song title.
        try (LocalServer server = new LocalServer().serve("/7.html", 200, "text/html",
                "<html><body>5,1,10,100,7,128,Song, with comma</body></html>".getBytes(StandardCharsets.UTF_8))) {
            Dialog info = showInfo(open(Audio376415.class), 4);
            String nl = System.lineSeparator();
            // The station title and the song title are joined by an empty line.
            assertEquals("Live stream" + nl + nl + "Song, with comma", text(info, R.id.title_text));
            assertEquals("Stream is online" + nl + "Listeners: 5 (7 unique)" + nl + "Peak listeners: 10" + nl
                    + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("A live radio stream", text(info, R.id.description_text));
        }
    }

    @Test
    public void unreadableTrackShowsTitleAndDescription() {
        // Reading this URL's data source throws, yet the dialog still shows the title and
        // description and hides the artist.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(LocalServer.url("/lagu.mp3")),
                new IllegalArgumentException("not audio"));
        Dialog info = showInfo(open(Audio376415.class), 3);
        assertEquals("Remote track", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A track from the web", text(info, R.id.description_text));
    }

    @Test
    public void malformedStreamPageIsNotFetchedAgain() throws Exception {
        Audio376415 screen = open(Audio376415.class);
        try (LocalServer server = new LocalServer().serve("/7.html", 200, "text/html",
                "<html><body>5,1,ten</body></html>".getBytes(StandardCharsets.UTF_8))) {
            // The third field "ten" is not a number, so the stream text stays hidden.
            Dialog info = showInfo(screen, 4);
            assertEquals("Live stream", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Robolectric prepares a managed dialog only when it creates it; a device prepares it on each show
            screen.removeDialog(2);
        }
        // the page is good now, but the screen does not fetch it again
        try (LocalServer server = new LocalServer().serve("/7.html", 200, "text/html",
                "<html><body>5,1,10,100,7,128,Song</body></html>".getBytes(StandardCharsets.UTF_8))) {
            // The same screen instance is used, so any remembered result of the first fetch still
            // applies.
            Dialog info = showInfo(screen, 4);
            assertNull(text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void cancelledTaskCallsNothingBack() {
        ShadowMediaMetadataRetriever.addMetadata(LocalServer.url("/lagu.mp3"), METADATA_KEY_ARTIST, "Nining Meida");
        Audio376415 screen = open(Audio376415.class);
        Dialog progress = chooseInfo(screen, 3);
        // Cancelling before settle stops the task before its result is delivered.
        progress.cancel(); // the back key on the progress dialog
        AppHost.settle();
        // No info dialog was shown after the progress dialog, and the task left trackInfoArtist
        // unset.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(screen.trackInfoArtist);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() moves the activity through create, start and resume before the list is read.
        T activity = Robolectric.buildActivity(screen).setup().get();
        AppHost.settle();
        return activity;
    }

    /** Chooses "track info" in the context menu of a row, lets the task run and returns the info dialog. */
    private static Dialog showInfo(Activity screen, int row) {
        // The progress dialog is the latest dialog just after selection; once settled, it must
        // have been replaced by the info dialog.
        Dialog progress = chooseInfo(screen, row);
        AppHost.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(progress, info);
        assertTrue(info.isShowing());
        return info;
    }

    private static Dialog chooseInfo(Activity screen, int row) {
        // Scrolling first makes the row laid out, because findViewHolderForAdapterPosition gives
        // null for rows without a bound view.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        AppHost.settle();
        // A ContextMenuBuilder lets the row fill its context menu without a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == TRACK_INFO) {
                item = menu.getItem(i);
            }
        }
        // If no item had the TRACK_INFO group, null is passed here.
        screen.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views read as null, so assertNull in the tests means the view is not visible, not
        // that it is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
