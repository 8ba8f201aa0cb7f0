/*
 * Drives setting a track as ringtone, notification sound or alarm from a screen's row context
 * menu. It checks the file copied into the matching public folder on external storage, the system
 * default for that type pointing at the copy, and the broadcasts SetRingtoneService sends. The
 * cases cover bundled and downloaded tracks, a missing asset and a live stream. In the
 * write-settings and storage permission cases, the chosen action completes once the grant arrives.
 * setUp grants both permissions, so a test that needs one missing removes it first.
 */
package com.teldeto.lagusundaniningmeida;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix of the service's extra keys and broadcast actions; broadcasts() strips it, leaving
     * names such as 'RINGTONE_SET'.
     */
    private static final String SERVICE = "com.teldeto.lagusundaniningmeida.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // the context menu's groups
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    private final Context app = AppHost.app();
    /**
     * Intents collected by the receiver that setUp registers through AppHost.listen.
     */
    private final List<Intent> heard = new ArrayList<>();

    /** The service's broadcasts heard so far, each as its action's last part. */
    private List<String> broadcasts() {
        return heard.stream().map(intent -> intent.getAction().substring(SERVICE.length())).collect(Collectors.toList());
    }

    @Before
    public void setUp() {
        AppHost.install();
        // The copies are read back from the public external folders, so storage is reported as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.listen(heard, SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
        allowWriteSettings(true);
        shadowOf(AppHost.app()).grantPermissions(STORAGE);
    }

    @Test
    public void setsBundledTrackAsRingtone() throws Exception {
        // Row 0 of the first screen is its bundled track1.wav.
        choose(open(Audio376415.class), 0, RINGTONE);
        AppHost.settle();
        assertSound(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav", asset("Audio376415/track1.wav"));
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts());
    }

    @Test
    public void setsNotificationSoundAndRemoteTrackAsAlarm() throws Exception {
        choose(open(Audio376416.class), 0, NOTIFICATION);
        AppHost.settle();
        // The second screen's track1.wav comes from its own asset folder, Audio376416.
        assertSound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track1.wav", asset("Audio376416/track1.wav"));
        byte[] song = "ID3 lagu".getBytes(StandardCharsets.US_ASCII);
        // The server stays open until the service has settled, so the download of row 3's remote
        // track finishes within it; the copy keeps the URL's file name, lagu.mp3.
        try (LocalServer server = new LocalServer().serve("/lagu.mp3", 200, "audio/mpeg", song)) {
            choose(open(Audio376415.class), 3, ALARM);
            AppHost.settle();
        }
        assertSound(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "lagu.mp3", song);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), broadcasts());
    }

    @Test
    public void missingFileIsReportedAsError() {
        // Starts the service directly, bypassing the screen, with an asset name that the folder
        // does not hold.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET))
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio376415")
                .putExtra(SERVICE + "RINGTONE_TYPE", TYPE_RINGTONE);
        AppHost.start(intent);
        AppHost.settle();
        // The failure is broadcast as ERROR, and neither a default ringtone nor a copied file is
        // left behind.
        assertEquals(Arrays.asList("ERROR"), broadcasts());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "gone.wav").exists());
    }

    @Test
    public void withoutWriteSettingsAsksForItThenSets() throws Exception {
        allowWriteSettings(false);
        Audio376415 screen = open(Audio376415.class);
        choose(screen, 1, RINGTONE);
        // With the write-settings op errored, the choice first shows a dialog asking for that
        // permission.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // The positive button starts the system's write-settings page for this package and waits
        // for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        // The op is allowed before the result is delivered, so the pending choice of row 1,
        // track2.wav, goes ahead.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AppHost.settle();
        assertSound(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track2.wav", asset("Audio376415/track2.wav"));
    }

    @Test
    public void withoutStoragePermissionRequestsItThenSets() throws Exception {
        shadowOf(AppHost.app()).denyPermissions(STORAGE);
        Audio376415 screen = open(Audio376415.class);
        choose(screen, 2, NOTIFICATION);
        AppHost.settle();
        // Without storage permission nothing is broadcast, and the screen requests exactly that
        // one permission.
        assertEquals(0, heard.size());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        shadowOf(AppHost.app()).grantPermissions(STORAGE);
        // Delivering the grant completes the pending choice of row 2, track3.wav, as the
        // notification sound.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.settle();
        assertSound(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track3.wav", asset("Audio376415/track3.wav"));
    }

    @Test
    public void liveStreamIsRefused() {
        // Row 4 is the live stream; it is refused with a toast, and no broadcast is sent and no
        // default is set.
        choose(open(Audio376415.class), 4, RINGTONE);
        AppHost.settle();
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(0, heard.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
    }

    private void assertSound(int type, String folder, String name, byte[] content) throws Exception {
        File copied = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // The default for the type must be the file Uri of the copy, which is named as the source
        // file, and its bytes must match the source.
        assertEquals(Uri.fromFile(copied), RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertArrayEquals(content, Files.readAllBytes(copied.toPath()));
    }

    private byte[] asset(String path) throws Exception {
        // Reads a bundled asset whole, as the expected bytes of a copy.
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package; MODE_ERRORED marks it as
        // not allowed.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() takes the activity through create, start and resume, and settling then runs the
        // work it queued.
        T activity = Robolectric.buildActivity(screen).setup().get();
        AppHost.settle();
        return activity;
    }

    /** Chooses an item of a row's context menu, as a long press on the row shows it. */
    private static void choose(Activity screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling and settling bind the row, so its view holder exists before its context menu
        // is built.
        list.scrollToPosition(row);
        AppHost.settle();
        // The row's createContextMenu fills a fresh menu the way a long press would, and the first
        // item in the wanted group is chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu group " + group);
    }
}
