/*
 * Runs both player screens, Audio376415 and Audio376416, under Robolectric and checks what a user
 * sees and does. That covers the rows with the current track in bold, the control bar's texts,
 * buttons and colours, the options and row menus, sharing, refresh, and the AudioService that a
 * tapped row starts. Most steps are followed by AppHost.settle so that queued work has run before
 * its effects are asserted. Rows are read from the RecyclerView after a forced layout, and the
 * shuffle and repeat modes are read back from the screens' shared preferences.
 */
package com.teldeto.lagusundaniningmeida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The two player screens as a user meets them: rows, controls, menus, and the player service behind them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The tests that loop over this list run the same steps on both screens.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio376415.class, Audio376416.class);
    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE, read by
     * pref().
     */
    private static final String PREFS = "com.teldeto.lagusundaniningmeida.AudioActivity";

    @Before
    public void setUp() {
        AppHost.install();
        // Every media source reports a duration of 65000 ms, shown as '1:05', and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    private static Activity open(Class<? extends Activity> screen) {
        // Installs AppHost before building the screen; tests that must keep the running player
        // build a second screen with Robolectric.buildActivity directly instead.
        AppHost.install();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        AppHost.settle();
        return activity;
    }

    /** The list's row views, laid out as on a screen. */
    private static List<View> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An exact 480 by 4000 pixel layout makes the list lay out its rows as children, and the
        // height leaves room for all five rows of the first screen, since only laid-out rows
        // become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> rowTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity)) {
            TextView title = row.findViewById(R.id.row_title);
            // A row reads as 'title / description', with '*' before a bold title, which marks the
            // current track.
            texts.add((bold(title) ? "*" : "") + title.getText() + " / " + text(row, R.id.row_description));
        }
        return texts;
    }

    private static int currentRow(Activity activity) {
        List<View> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            // The current track's row is the one with a bold title; -1 means no row is bold.
            if (bold(rows.get(i).findViewById(R.id.row_title))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean bold(TextView title) {
        // Only a plain BOLD style counts; a bold italic title would not.
        return title.getTypeface().getStyle() == Typeface.BOLD;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Settles after the click so that work the click posted has run before the caller asserts.
        AppHost.settle();
    }

    private static boolean shows(Activity activity, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Chooses an item of the options menu (a submenu's too) as the screen built it. */
    private static void choose(Activity activity, int itemId) {
        // Does not settle; callers that need the result settle themselves.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(itemId));
    }

    /** Long-presses a row and chooses the item titled titleId in its context menu. */
    private static void chooseFromRow(Activity activity, int row, int titleId) {
        rows(activity).get(row).performLongClick();
        // The long press shows the context menu as an AlertDialog whose list adapter holds the
        // MenuItems, and every item whose title matches the string is clicked.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(activity.getString(titleId))) {
                items.performItemClick(null, i, i);
            }
        }
        AppHost.settle();
    }

    private static String sharedText() {
        // Takes the next started activity off the queue, so each call reads the next share; that
        // activity must be an ACTION_SEND.
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static ColorFilter tint(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private static int icon(Activity activity, int id) {
        // The drawable resource the ImageView's current icon was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String pref(String key) {
        // Returns null when the key was never written.
        return AppHost.app().getSharedPreferences(PREFS, 0).getString(key, null);
    }

    @Test
    public void screensOpenWithTitleRowsAndControls() {
        Activity first = open(Audio376415.class);
        assertEquals("Lagu Sunda Nining Meida", first.getTitle().toString());
        // Before anything plays, the first row is bold, so the current index is 0.
        assertEquals(Arrays.asList("*Track 1 / Bundled track 1", "Track 2 / Bundled track 2",
                "Track 3 / Bundled track 3", "Remote track / A track from the web",
                "Live stream / A live radio stream"), rowTexts(first));
        Activity second = open(Audio376416.class);
        assertEquals("Lagu Sunda Nining Meida 2", second.getTitle().toString());
        // All three tracks of the second screen carry the same description.
        assertEquals(Arrays.asList("*Track 1 / The bundled playlist", "Track 2 / The bundled playlist",
                "Track 3 / The bundled playlist"), rowTexts(second));
        for (Activity screen : Arrays.asList(first, second)) {
            assertEquals("No track", text(screen, R.id.track_title));
            assertEquals("0:00", text(screen, R.id.time_current));
            assertEquals("0:00", text(screen, R.id.time_total));
            assertTrue(shows(screen, R.id.play));
            assertFalse(shows(screen, R.id.pause));
            assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
            // the controls take the toolbar's colours from the theme
            View controls = screen.findViewById(R.id.music_controls);
            assertEquals(0xFF3F51B5, ((ColorDrawable) controls.getBackground()).getColor());
            assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
            // no parent screen in this app: no up arrow
            assertEquals(0, screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    @Test
    public void tappedRowPlaysAndControlsFollowThePlayer() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // Tapping row 1 starts the player service on that track, and settling lets it prepare
            // and start.
            rows(activity).get(1).performClick();
            AppHost.settle();
            AudioService player = AppHost.service(AudioService.class);
            assertTrue(player.isPlaying());
            assertEquals("Track 2", player.getCurrentItem().title);
            assertEquals("Track 2", text(activity, R.id.track_title));
            assertEquals("1:05", text(activity, R.id.time_total));
            assertFalse(shows(activity, R.id.play));
            assertTrue(shows(activity, R.id.pause));
            assertEquals(1, currentRow(activity));
            // After 3.5 s on the main looper's clock, the position shows whole seconds: 0:03.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            assertEquals("0:03", text(activity, R.id.time_current));

            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            // A user seek to 30000 ms moves the shown position to 0:30.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
            AppHost.settle();
            assertEquals("0:30", text(activity, R.id.time_current));

            click(activity, R.id.pause);
            assertTrue(player.isPaused());
            assertTrue(shows(activity, R.id.play));
            assertFalse(shows(activity, R.id.pause));
            // the paused time blinks
            boolean shown = shows(activity, R.id.time_current);
            // 500 ms later, the visibility of the time has flipped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(!shown, shows(activity, R.id.time_current));

            click(activity, R.id.play);
            assertTrue(player.isPlaying());
            // After playing resumes, the time is shown again after the same 500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(shows(activity, R.id.time_current));

            // the screen opened again shows what the player holds
            Activity again = Robolectric.buildActivity(screen).setup().get();
            // The second screen is built without open(), which would call AppHost.install again.
            AppHost.settle();
            assertEquals("Track 2", text(again, R.id.track_title));
            assertEquals("1:05", text(again, R.id.time_total));
            assertTrue(shows(again, R.id.pause));
            assertEquals(1, currentRow(again));

            // next and prev go through the player, so its current item changes along with the
            // screen's title.
            click(activity, R.id.next);
            assertEquals("Track 3", player.getCurrentItem().title);
            assertEquals("Track 3", text(activity, R.id.track_title));
            click(activity, R.id.prev);
            assertEquals("Track 2", text(activity, R.id.track_title));

            // Stop is an options menu item, so it is chosen and then settled by hand.
            choose(activity, R.id.stop);
            AppHost.settle();
            assertTrue(player.isStopped());
            assertTrue(shows(activity, R.id.play));
            // A stopped player resets the shown position to 0:00 and brings the play button back.
            assertEquals("0:00", text(activity, R.id.time_current));
        }
    }

    @Test
    public void prevAndNextWithNoPlayerMoveTheListsCurrentTrack() {
        for (Class<? extends Activity> screen : SCREENS) {
            AppHost.install();
            // Binding the player's START action is made to fail, so the screen has no player to
            // talk to.
            shadowOf(AppHost.app()).declareActionUnbindable("com.teldeto.lagusundaniningmeida.audio.action.START");
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            AppHost.settle();
            // next and prev then only move the list's bold row: two nexts take it from 0 to 2.
            click(activity, R.id.next);
            click(activity, R.id.next);
            assertEquals(2, currentRow(activity));
            click(activity, R.id.prev);
            assertEquals(1, currentRow(activity));
            // Two prevs from row 1 stop at row 0 rather than wrapping, and the title still reads
            // 'No track' because nothing plays.
            click(activity, R.id.prev);
            click(activity, R.id.prev);
            assertEquals(0, currentRow(activity));
            assertEquals("No track", text(activity, R.id.track_title));
        }
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAndShown() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // The unlit shuffle icon gives the off tint and the play button gives the on tint; the
            // two must differ for the later tint checks to tell the states apart.
            ColorFilter off = tint(activity, R.id.indicator_shuffle);
            ColorFilter on = tint(activity, R.id.play);
            assertNotEquals(off, on);

            click(activity, R.id.indicator_shuffle);
            assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
            // Each press saves the mode's enum name, and turning shuffle on also shows a toast.
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(on, tint(activity, R.id.indicator_shuffle));
            click(activity, R.id.indicator_shuffle);
            assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
            assertEquals(off, tint(activity, R.id.indicator_shuffle));

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, switching between the
            // repeat-one and repeat icons; it is lit in ALL_TRACKS and unlit again once OFF.
            click(activity, R.id.indicator_repeat);
            assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
            assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
            click(activity, R.id.indicator_repeat);
            assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
            assertEquals(R.drawable.ic_repeat_black_24dp, icon(activity, R.id.indicator_repeat));
            assertEquals(on, tint(activity, R.id.indicator_repeat));
            click(activity, R.id.indicator_repeat);
            assertEquals("OFF", pref("REPEAT_MODE"));
            assertEquals(off, tint(activity, R.id.indicator_repeat));

            // The menu sets the same preferences and reaches the running AudioService, whose
            // repeat mode follows.
            choose(activity, R.id.shuffle_mode_on);
            choose(activity, R.id.repeat_mode_single);
            assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
            assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
            assertEquals(Playlist.RepeatMode.ONE_TRACK, AppHost.service(AudioService.class).getRepeatMode());
            assertEquals(on, tint(activity, R.id.indicator_shuffle));

            // a screen opened later shows the kept modes, by its icons and its menu
            Activity again = open(screen);
            assertEquals(on, tint(again, R.id.indicator_shuffle));
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(again, R.id.indicator_repeat));
            Menu menu = shadowOf(again).getOptionsMenu();
            // onPrepareOptionsMenu is called by hand so that the menu items' checked states are
            // refreshed from the kept modes.
            again.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

            // Menu choices on the new screen write back to the same preferences.
            choose(again, R.id.shuffle_mode_off);
            choose(again, R.id.repeat_mode_all);
            assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
            assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
            assertEquals(off, tint(again, R.id.indicator_shuffle));
            choose(again, R.id.repeat_mode_off);
            assertEquals("OFF", pref("REPEAT_MODE"));
        }
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        // Row 3 on the first screen is its remote track, whose share text adds the URL; row 2 on
        // the second screen is Track 3, shared by its title alone.
        int[] remoteRow = {3, 2};
        String[] rowText = {"Listening to Remote track http://localhost:8000/lagu.mp3", "Listening to Track 3"};
        for (int s = 0; s < 2; s++) {
            Activity activity = open(SCREENS.get(s));
            choose(activity, R.id.share);
            // Before anything plays, the menu's share names the list's current track, Track 1.
            assertEquals("Listening to Track 1", sharedText());
            // Sharing from a row describes that row without changing the current track; tapping
            // the row then makes the menu's share describe it too.
            chooseFromRow(activity, remoteRow[s], R.string.audio_context_menu_share);
            assertEquals(rowText[s], sharedText());
            rows(activity).get(remoteRow[s]).performClick();
            AppHost.settle();
            choose(activity, R.id.share);
            assertEquals(rowText[s], sharedText());
        }
    }

    @Test
    public void refreshShowsItsProgressWhileThePlaylistExpands() {
        Activity plain = open(Audio376415.class);
        // Only the second screen's menu has a refresh item.
        assertNull(shadowOf(plain).getOptionsMenu().findItem(R.id.refresh));

        Activity activity = open(Audio376416.class);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        activity.onOptionsItemSelected(refresh);
        // While refreshing, the item's action view is a ProgressBar; settling lets the expansion
        // finish and removes it, leaving the same three rows.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        AppHost.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("*Track 1 / The bundled playlist", "Track 2 / The bundled playlist",
                "Track 3 / The bundled playlist"), rowTexts(activity));
    }

    @Test
    public void noPlaylistYetGivesTheScreensOwnMessages() {
        Activity activity = Robolectric.buildActivity(Audio376416.class).setup().get();
        // the playlist manager has not loaded the playlist yet (nothing settled)
        assertTrue(rows(activity).isEmpty());
        for (int button : new int[] {R.id.next, R.id.prev}) {
            // Toasts are reset before each button so the check sees that button's own toast.
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        }
        // nothing to describe: the share says the app's name
        choose(activity, R.id.share);
        assertEquals("Listening to Lagu Sunda Nining Meida", sharedText());
        AppHost.settle();
        // Settling then loads the three rows of the bundled playlist.
        assertEquals(3, rows(activity).size());
    }

    @Test
    public void aTrackThatCannotPlayShowsWhy() {
        // The shadow media player throws an IOException for the remote track's URL, so tapping row
        // 3 puts 'Unable to play' and the track's title in the track title and leaves the play
        // button shown.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/lagu.mp3"), new IOException());
        Activity activity = open(Audio376415.class);
        rows(activity).get(3).performClick();
        AppHost.settle();
        assertEquals("Unable to play Remote track", text(activity, R.id.track_title));
        assertTrue(shows(activity, R.id.play));
    }

    @Test
    public void anotherScreensPlaylistPlayingLeavesThisScreenAlone() {
        Activity second = open(Audio376416.class);
        rows(second).get(1).performClick();
        AppHost.settle();
        // The first screen is built directly so the second screen's player keeps running; the
        // first screen's playlist is not the one playing, and it shows no track.
        Activity first = Robolectric.buildActivity(Audio376415.class).setup().get();
        AppHost.settle();
        assertEquals("No track", text(first, R.id.track_title));
        assertTrue(shows(first, R.id.play));
        // next here moves only this screen's own list, while the player keeps playing the second
        // screen's playlist, whose id is that class's name.
        click(first, R.id.next);
        assertEquals(1, currentRow(first));
        AudioService player = AppHost.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(Audio376416.class.getName(), player.getPlaylist().id);
        assertEquals("Track 2", text(second, R.id.track_title));
        // its own Track 2 has the other's file name, in its own folder: the player prepares it anew
        List<Intent> heard = new ArrayList<>();
        AppHost.listen(heard, "com.teldeto.lagusundaniningmeida.broadcast.TRACK_CHANGED");
        rows(first).get(1).performClick();
        AppHost.settle();
        // Exactly one TRACK_CHANGED broadcast is sent, and the player now holds the first screen's
        // playlist.
        assertEquals(1, heard.size());
        assertEquals(Audio376415.class.getName(), player.getPlaylist().id);
    }
}
