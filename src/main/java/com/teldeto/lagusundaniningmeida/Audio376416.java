/*
 * Shows an audio playlist in a RecyclerView and drives a separately running player service with
 * start-service intents, mirroring its state in a control bar with play/pause, previous/next,
 * seek, shuffle and repeat. onStart binds the player and cache services and registers three local
 * broadcast receivers, and onStop undoes each. The player connection hands the playlist to the
 * service, and the cache connection starts a pass that reconciles cache entries with files and
 * playback. The playlist comes from resource arrays or from a playlist manager service whose
 * broadcasts replace it and resync the service. Context menu items set sounds, share, show track
 * info and control caching.
 */
package com.teldeto.lagusundaniningmeida;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that handles control-bar clicks plus the list adapter's row-click and context-menu
 * callbacks. Most state sits in fields shared by lifecycle methods, service connections and
 * receivers; those run on the main thread, while CacheSyncTask reads some of the same fields from
 * its worker thread.
 */
public class Audio376416 extends AndromoActivity
        implements
        android.view.View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {
    private static boolean enabledFlag = true;
    private static AndromoActivity.Helper parentChecker = new AndromoActivity.Helper();
    /**
     * Yields "audio_event": "Audio" lower-cased plus the "_event" suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * The list and its layout manager are created in onCreate; several methods call
     * recyclerView.getAdapter() without a null check, so they must not run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * String resource id of the app name, looked up once in onCreate and used when share text
     * comes out empty; -1 means not looked up yet.
     */
    int shareFallbackId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a set-sound request
     * that is waiting on a dialog, the write-settings screen or a permission prompt. -1 in both
     * means nothing is pending. Every decline, cancel and completion clears both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast, created lazily by showToast and reused for every message.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and text; applyToolbarColors replaces it once a theme or swatch
     * colour resolves.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for shuffle and repeat while off; applyToolbarColors blends the toolbar theme with
     * activeIconColor to get it.
     */
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is true from the player connection callback until onStop unbinds.
     * serviceBindRequested keeps onStart from calling bindService again while an earlier bind has
     * not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context menu entries and the share action; onContextItemSelected checks
     * them again, so a disabled entry does nothing even if it is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * Flips on each blink tick so the current-time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean progressBlinkState = false;
    /**
     * Handler bound to the thread that builds the activity, the main thread, and used to post
     * track-info results and fallbacks onto it.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever runs
     * first with both a playlist and a service consumes it: the player connection or
     * refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheBinding cacheBinding;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields are the snapshot dialog 2 displays. onSaveInstanceState saves them so
     * a recreated activity can show the same info at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be on screen; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. It is saved and
     * restored, so the fetch starts again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    InfoTask infoTask;
    /**
     * Compared with a live stream's uri by hasNewMetadata to decide whether stream statistics are
     * fetched again; restored from saved state.
     */
    volatile String lastMetadataHtml;
    /**
     * True when the resource arrays describe a playlist the manager service must expand. The
     * playlist is then loaded, saved and refreshed through that service instead of being built
     * here.
     */
    private boolean playlistExpandable;
    /**
     * Refresh action item, null until the options menu exists. refreshAnimating records a spinner
     * request made before then, and onCreateOptionsMenu honours it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance from the binder so state can be read and the playlist set
            // directly; playback commands still go out as intents.
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first so they show what the service is already doing, before
            // any playlist handover.
            updatePlayerUi();

            // A paused session of this playlist restarts the blinking time label that marks pause.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                // A service with no tracks takes this activity's playlist without autostart. A
                // service already on the same playlist keeps it, and the activity adopts the
                // service's instance, so both share one object with its current index and shuffle
                // order and the adapter shows it.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // Deferred autoplay: the launch intent's track takes precedence over a pending
                // play-from-start, and each flag is cleared so it fires once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the modes read through getShuffleMode and getRepeatMode, which consult
            // stored preferences before any playlist or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheBound = true;

            // Points the cache service at the shared cache file and calls mergeAndDelete with this
            // screen's own file name, both before the sync pass starts, so the pass sees the
            // combined entries.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio376416_cache.dat");
            // A new task for each connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio376416.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * The screen's playlist, null until it is built or loaded. The player connection and manager
     * broadcasts can replace it with another instance, so read the field each time instead of
     * keeping a local copy across calls.
     */
    private Playlist playlist;
    /**
     * Views found by lazy lookups. onStop clears trackTitleView and seekBar, and playTrackAt
     * clears trackTitleView, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggles the current-time label on each tick. It runs while paused; stopBlinking halts it and
     * forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkState ? View.VISIBLE : View.INVISIBLE);
                progressBlinkState = !progressBlinkState;
            }
        }
    });
    /**
     * Last title passed to setTrackTitle, kept even when the view is absent so it can be saved and
     * compared with the no-track string.
     */
    private String statusText;
    /**
     * Moves the seek bar and time label from the service once a second while it plays. It stops
     * rescheduling as soon as playback stops, and updatePlayerUi posts it again when needed.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            // A position of -1 means the service has none; the label then reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds share text. A titled track gets its non-empty album, artist and year in that order
     * inside parentheses, comma-separated: title Song, no album, artist Band, year 1999 gives
     * "Song (Band, 1999)". A remote track then gets a space and its uri. An untitled track uses
     * its uri alone, and a null track an empty text; either way the result is wrapped in the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;
                String artists = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtists = artists != null && artists.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtists || hasYear) {
                    String trackDescription = title + " (";

                    if (hasAlbum) {
                        trackDescription += album;

                        if (hasArtists) {
                            trackDescription += ", " + artists;

                            if (hasYear) {
                                trackDescription += ", " + year;
                            }
                        } else if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasArtists) {
                        trackDescription += artists;

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }

                    title = trackDescription + ")";
                }

                if (track.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    text = title;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                text = track.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the set-sound chain. It records the request, then runs it at once when
     * writing external storage is already granted. Otherwise it asks for that permission, first
     * showing a rationale dialog when the platform says one is due. A prompt's answer returns
     * through onRequestPermissionsResult with the same request code.
     */
    private void requestSoundPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");

            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onAlertClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK launches the system prompt with the stored code; Cancel or any other
                        // button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio376416.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, onAlertClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode
                );
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMilliSecs
     * as its age-limit extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED for
     * PlaylistManagerReceiver, and the latter triggers an expand.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.action.LOAD", null, this,
                Audio376416_PlaylistManager.class
        );

        intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.FILENAME", "Audio376416_playlist.json");
        intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Last step of the track-info flow. It takes the fetched listener statistics, or
     * ItemResult.empty(), and clears the running task and pending item. Then, on the main thread,
     * it closes the progress dialog (3), fills the trackInfo* snapshot and shows the info dialog
     * (2). Artist, album and year are blanked, so onPrepareDialog hides those sections and only
     * title, statistics and description show.
     */
    private void showTrackInfo(final AudioItem item, final ItemResult listenerStats) {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;

                    removeDialog(3);

                    // Statistics are used only for a real result; the empty result is recognised
                    // by identity.
                    if (listenerStats != null && listenerStats != ItemResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty stream name goes under the title after a blank line, for
                        // example Track, blank line, Station.
                        trackInfoTitle = listenerStats.getStreamName().length() > 0
                                ? item.title + newLine + newLine + listenerStats.getStreamName()
                                : item.title;

                        // Statistics block with one line each: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        shoutcast = getString(
                                listenerStats.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine
                                + getString(
                                R.string.metadata_current_listeners,
                                listenerStats.currentListeners,
                                listenerStats.uniqueListeners
                        )
                                + newLine
                                + getString(
                                R.string.metadata_peak_listeners,
                                listenerStats.peakListeners
                        )
                                + newLine
                                + getString(
                                R.string.metadata_max_listeners, listenerStats.maxListeners
                        )
                                + newLine
                                + getString(
                                R.string.metadata_bitrate,
                                listenerStats.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;

                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Sequential, and any other order, shows the plain shuffle drawable with the inactive tint.
     * Shuffle keeps the current drawable and takes the active tint.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int colorFilter;

            switch (playOrder) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveIconColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a play order to the activity's playlist and the service's, reshuffles when shuffle
     * is switched on, updates the icon, stores the order as PLAYLIST_MODE and toasts when text is
     * given. Menu callers pass null to skip the toast.
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String toastText) {
        if (playlist != null) {
            playlist.playOrder = playOrder;

            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.playOrder = playOrder;

            // A service list holding the same tracks as this playlist is not shuffled again here;
            // any other service list gets its own shuffle.
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameTracks(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(playOrder);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name so getShuffleMode can read it back with valueOf; commit
                // writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat drawable with the inactive tint. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the repeat drawable, both ending with the active tint. Any other
     * value gets the inactive repeat look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int colorFilter = inactiveIconColor;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, updates the icon, stores
     * REPEAT_MODE by name and toasts non-empty text. The click handler cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onAlertClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onAlertClickListener)
                .setNegativeButton(android.R.string.cancel, onAlertClickListener)
                .setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * Shows either play or pause. Pause appears only when asked and when the service is on this
     * screen's playlist, so playback of another playlist leaves play visible. Button views are
     * found lazily and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-empty key whose file exists at the path the cache service gives; false
     * while the cache service is not connected.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when url is non-null and differs from lastMetadataHtml; a null url is never new.
     */
    private boolean hasNewMetadata(String url) {
        return url != null && !url.equals(lastMetadataHtml);
    }

    /**
     * Settings step of the set-sound chain, used when the app may not change system settings.
     * After confirmation it opens the system write-settings screen for this package with request
     * code 50. onActivityResult then goes on to requestSoundPermission with the stored code and
     * index.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onAlertClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldeto.lagusundaniningmeida"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, onAlertClickListener, onCancelListener);
    }

    /**
     * Static entry points for other classes in the package to reach a given activity's private
     * track-info state: deliver a result, reset the scroll offset, or clear the task or pending
     * item.
     */
    static void deliverTrackInfo(Audio376416 audio, AudioItem item, ItemResult listenerStats) {
        audio.showTrackInfo(item, listenerStats);
    }

    static void resetTrackInfoScroll(Audio376416 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearInfoTask(Audio376416 audio) {
        audio.infoTask = null;
    }

    static void clearPendingTrackInfoItem(Audio376416 audio) {
        audio.pendingTrackInfoItem = null;
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist simply receives the new one. If the service holds a list
        // other than this screen's current one, it is replaced only when that list is the same
        // playlist as the new one; the service's position then carries over. The service's player
        // state is copied either way, and startIndex is reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.dump();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still names the item being played.
                    // If index 3 holds a different item, the playing item is searched for by
                    // object and then by uri; found nowhere, the index becomes -1.
                    if (index == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not valid in the new list, -1 included, leaves the new list's
                    // current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // Every setPlaylist call in this class is followed by resetting startIndex to 0; keep
            // that pairing in new calls.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a quick second message replaces the first one's text instead of
     * queueing behind it. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the total-time view up once and caches it; does nothing while the view is absent.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Works out the two control tints and applies them. A swatch of -1 means none, so the active
     * tint comes from the toolbar theme when that attribute resolves and otherwise stays as it
     * was. The inactive tint starts equal to the active one and is blended with the toolbar theme
     * when the attribute resolves. Play, pause, previous, next and the time and title texts take
     * the active tint; shuffle and repeat take the inactive one until their update methods tint
     * them again.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                activeIconColor = ThemeAttrs.getThemeColor(ThemeAttrs.resolveTheme(this, themeId));
            }
        } else {
            activeIconColor = swatchColor;
        }

        inactiveIconColor = activeIconColor;

        int themeId = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveIconColor = ThemeAttrs.blendColor(ThemeAttrs.resolveTheme(this, themeId),
                    activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);

        if (view != null) {
            view.setTextColor(activeIconColor);
        }

        view = (TextView) findViewById(R.id.time_current);

        if (view != null) {
            view.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) findViewById(R.id.time_total);

        if (view != null) {
            view.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks a set-sound job and hands it to SetRingtoneService. It needs mounted external
     * storage, a playlist, a valid index and a non-live track, and ringtones also need telephony.
     * Each failure shows a long toast and stops. The service answers with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setSoundFromTrack(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)
                        );

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Without a phone radio only the ringtone type is refused; notification and
                    // alarm sounds go ahead.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra(
                            "com.teldeto.lagusundaniningmeida.SetRingtoneService.AUDIO_ITEM", item
                    );
                    intent.putExtra(
                            "com.teldeto.lagusundaniningmeida.SetRingtoneService.AUDIO_FOLDER", playlist.folder
                    );
                    intent.putExtra(
                            "com.teldeto.lagusundaniningmeida.SetRingtoneService.RINGTONE_TYPE", ringtoneType
                    );
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)
            );

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the current-time label that the blink timer also
     * toggles.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes index current, then, if the adapter has an item there and the service is known, hands
     * this playlist to the service without autostart and sends the play action with the index.
     * Before the player service connects nothing is played. Clearing trackTitleView forces the
     * next setTrackTitle to look the view up again. An unbound service is bound; a bound one just
     * refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass()
                );

                intent.putExtra("com.teldeto.lagusundaniningmeida.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null; // Force reload

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. An empty playlist with the stored play order, repeat mode and this class name as
     * id is registered as the manager's current playlist before the intent goes out. The answer
     * comes as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio376416_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.storageKey = "Audio376416/playlist_843319_702461_376416";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio376416_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio376416_track_files);
        intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio376416_track_titles);
        intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio376416_track_descriptions
        );
        intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio376416_track_types);
        intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.FILENAME", "Audio376416_playlist.json");
        intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds playlist to the list: the first call creates the adapter, later calls swap its
     * playlist. The list scrolls to the listIndex savePlaybackState stored, 0 if none. With both
     * playlist and service present, a pending autoplay fires only if the service is stopped or
     * paused on a different playlist, so running playback and a paused session of this list are
     * left alone; the request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio376416
            ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean serviceMatchesNew = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceMatchesNew)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean serviceMatchesNew = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceMatchesNew)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preference file for shuffle and repeat modes, kept apart from this activity's own
     * getPreferences file, which holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.teldeto.lagusundaniningmeida.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException on a stored
     * name that is not a constant. valueOf never returns null, so the playlist, service and OFF
     * fallbacks are used only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlayOrder getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlayOrder shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.PlayOrder.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlayOrder.SEQUENTIAL.name()
                    )
            );
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlayOrder();
                } else {
                    shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Writes to this activity's private preferences the first fully visible row as listIndex (0
     * when no row is fully visible) and, with a playlist, its player state name and current index.
     * refreshPlaylistView reads listIndex back. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as this screen's. Previous/next,
     * seeking, the pause button and the player receiver act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime grant for system settings, so the result there is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * True when the phone type is anything but NONE, and also when no TelephonyManager is
     * returned.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the progress action view on the refresh item. While the menu is not built yet it only
     * sets refreshAnimating, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears refreshAnimating, so a stop before the menu exists also cancels a deferred
     * start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        refreshAnimating = false;
    }

    /**
     * Rebuilds the control bar from the service. For this playlist with a loaded track it sets the
     * seek range to the duration, sets the title when none or only the no-track text is shown,
     * shows position and total time, and starts the one-second poll while playing. Otherwise it
     * disables and resets the controls, shows no-track and redraws the list. The seek bar is found
     * again on each call because onStop drops the reference.
     */
    private void updatePlayerUi() {
        if ((this.seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int length = audioService.getDuration();
                    String timeText;

                    if (length != -1) {
                        timeText = TimeFormatter.format(length);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // Posted only while playing; the runnable reschedules itself and ends when
                        // playback stops.
                        this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags are forwarded, so progress set by code or by broadcasts does not
                // loop back into seekTo. The time label follows a drag even when the service has
                // moved to another playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int newPosition,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(newPosition);
                            }

                            setCurrentTimeText(TimeFormatter.format(newPosition));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers this.playlist as the manager's current playlist, then asks it to write the
     * playlist file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.action.SAVE", null, this,
                Audio376416_PlaylistManager.class
        );

        intent.putExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.FILENAME", "Audio376416_playlist.json");

        Audio376416_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Stops the blink and forces the time label visible, since a tick may have left it hidden;
     * does nothing until the label has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap plays that row; negative indices are ignored.
     */
    @Override
    public final void onItemClicked(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and its item id is the track index; onContextItemSelected decodes both. Nothing is added for
     * an invalid index, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onBuildContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        index,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                        1,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if (notificationMenuEnabled) {
                menu.add(
                        2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmMenuEnabled) {
                menu.add(
                        3,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareMenuEnabled) {
                menu.add(
                        4,
                        index,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio376416_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is ignored and
     * access is checked again directly. If granted, the stored set-sound request goes on to the
     * storage permission step; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWriteSettings = this.canWriteSettings();

            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends control-bar taps by view id. Play, pause and stop need a connected service and do
     * nothing before it connects.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands this playlist to the service first, so pressing it while another playlist
            // plays switches the service to this one. Playback starts at the playlist's current
            // index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                intent.putExtra(
                        "com.teldeto.lagusundaniningmeida.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                );

                intent.putExtra("com.teldeto.lagusundaniningmeida.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            }
        } else if (id == R.id.prev) {
            // When the service is on another list, previous and next only move this playlist's own
            // cursor and redraw the rows; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles against the stored mode, not the icon.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(
                        Playlist.PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setPlaylistMode(
                        Playlist.PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action; an id of -1 does not come
     * from these entries and goes to the superclass. Groups 1 to 3 start the set-sound chain, with
     * the write-settings step first when that access is not held.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int itemGroupId = menuItem.getGroupId();

        switch (itemGroupId) {
            case 1: {
                // set as ringtone
                if (!this.ringtoneMenuEnabled) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestSoundPermission(1, position);
                } else {
                    requestWriteSettings(1, position);
                }

                break;
            }
            case 2: {
                // set as notification sound
                if (!this.notificationMenuEnabled) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestSoundPermission(2, position);
                } else {
                    requestWriteSettings(2, position);
                }

                break;
            }
            case 3: {
                // set as alarm sound
                if (!this.alarmMenuEnabled) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestSoundPermission(3, position);
                } else {
                    requestWriteSettings(3, position);
                }

                break;
            }
            // Stores the item and shows the progress dialog (3); onPrepareDialog for that id
            // starts the fetch.
            case 6: {
                // track info
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);

                    if (item != null) {
                        item.source.isLive();

                        this.pendingTrackInfoItem = item;

                        showDialog(3);
                    }
                }

                return true;
            }
            case 4: {
                // share
                if (!this.shareMenuEnabled) {
                    return true;
                }

                // Uses buildNowPlayingText for the item and falls back to the app name if the text
                // comes out empty.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);

                    if (item != null) {
                        String text = buildNowPlayingText(item);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppDefaults.getAppName(this, this.shareFallbackId)
                            );
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }
            // Groups 14 and 15 both just play the track.
            case 14:
            case 15: {
                // play
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
            // For a cacheable, non-live track, builds a PendingIntent that plays it in
            // AudioService, carrying this playlist's id, the manager's action prefix, the title
            // and a nested PendingIntent that reloads the playlist file. It then goes to the cache
            // service's download with autoplay set. Each PendingIntent gets a fresh IdGenerator
            // code because the platform returns an existing PendingIntent for an equal intent and
            // request code, extras aside.
            case 11: {
                // download and play
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);

                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        int requestCode = IdGenerator.next();

                        Playlist list = this.playlist;
                        String title = item.title;
                        Intent playTrackIntent = new Intent(
                                "com.teldeto.lagusundaniningmeida.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );

                        playTrackIntent.putExtra(
                                "com.teldeto.lagusundaniningmeida.extra.TRACK_INDEX",
                                position
                        );
                        playTrackIntent.putExtra(
                                "com.teldeto.lagusundaniningmeida.extra.PLAYER_TYPE",
                                0
                        );

                        if (list != null) {
                            playTrackIntent.putExtra(
                                    "com.teldeto.lagusundaniningmeida.extra.PLAYLIST_ID",
                                    list.id
                            );
                        }

                        playTrackIntent.putExtra(
                                "com.teldeto.lagusundaniningmeida.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio376416_PlaylistManager.getActionPrefix()
                        );

                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra(
                                    "com.teldeto.lagusundaniningmeida.extra.TITLE",
                                    title
                            );
                        }

                        Intent loadPlaylistIntent = Audio376416_PlaylistManager.createLoadIntent(
                                this,
                                "Audio376416_playlist.json"
                        );

                        playTrackIntent.putExtra(
                                "com.teldeto.lagusundaniningmeida.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent,
                                        0
                                )
                        );

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                playTrackIntent,
                                0
                        );

                        // Without a bound cache service, the same request goes out as a DOWNLOAD
                        // intent carrying the uri, the autoplay flag and the PendingIntent.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.uri,
                                        false,
                                        true,
                                        autoplayIntent
                                );
                            } else {
                                Intent intent = new Intent(
                                        "com.teldeto.lagusundaniningmeida.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra(
                                        "com.teldeto.lagusundaniningmeida.extra.FROM_URI",
                                        item.uri
                                );
                                intent.putExtra(
                                        "com.teldeto.lagusundaniningmeida.extra.AUTOPLAY",
                                        true
                                );
                                intent.putExtra(
                                        "com.teldeto.lagusundaniningmeida.extra.AUTOPLAY_INTENT",
                                        autoplayIntent
                                );
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();

                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }
            // Queues a download without autoplay for a cacheable, non-live track, through the
            // bound service or a DOWNLOAD intent.
            case 12:
                // add to cache
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);

                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.teldeto.lagusundaniningmeida.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                            );

                            intent.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", item.uri);
                            intent.putExtra("com.teldeto.lagusundaniningmeida.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // remove from cache
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(position);

                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }

                return true;
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                // delete cached file
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.teldeto.lagusundaniningmeida.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class
                            );

                            intent.putExtra("com.teldeto.lagusundaniningmeida.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }

                return true;
            // If the track is current in the service's playlist, seeks to 0 and resets its stored
            // cache progress. Otherwise only the stored progress is reset, which needs the cache
            // service. Rows are redrawn when anything changed.
            case 18: {
                // rewind to start
                if (audioService != null && this.playlist != null) {
                    boolean updateAdapterItem = false;

                    if (this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.uriAt(position), 0);
                        }

                        updateAdapterItem = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.uriAt(position), 0);

                        updateAdapterItem = true;
                    }

                    if (updateAdapterItem) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;
            // Pause and stop act only on the track the service is currently on in this playlist;
            // any other row is ignored.
            case 16: {
                // pause
                if (audioService == null
                        || this.playlist == null
                        || (!this.playlist.isSameAs(audioService.getPlaylist())
                        || !this.playlist.isCurrentIndex(position))) {
                    return true;
                }

                Intent intent;

                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
            return true;
            case 17: {
                // stop
                if (audioService == null
                        || this.playlist == null
                        || (!this.playlist.isSameAs(audioService.getPlaylist())
                        || !this.playlist.isCurrentIndex(position))) {
                    return true;
                }

                Intent intent;

                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);

                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 3 break out of the switch and end here with true.
        return true;
    }

    /**
     * Builds the screen: inflates the control stub, wires control listeners, sets up the list,
     * restores track-info and refresh state, reads the AutoPlayTrack extra and gets the playlist.
     * An expandable playlist is loaded through the manager service; any other is built from the
     * resource arrays and bound at once. Toolbar tints start from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio376416_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to NO_ID, the inflated root keeps the id from its own
            // layout file.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (shareFallbackId == -1) {
            shareFallbackId = AppDefaults.getAppNameId(this);
        }

        boolean restoringTrackInfo;

        // Restores the track-info snapshot and refresh flags; a saved pending item counts as
        // restoring track info even if the dialog was not showing yet.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or build starts only when the manager is not already loading or expanding;
        // otherwise its broadcast delivers the playlist, and only the expandable flag and the
        // spinner are set up here.
        if (!Audio376416_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio376416_track_types,
                    R.array.Audio376416_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit of one day normally, 0 when track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio376416/playlist_843319_702461_376416";
                builder = builder.fromResources(
                        this,
                        R.array.Audio376416_track_files,
                        R.array.Audio376416_track_titles,
                        R.array.Audio376416_track_descriptions,
                        R.array.Audio376416_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio376416_track_types,
                        R.array.Audio376416_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            if (Audio376416_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Theme-based tints until onToolbarSwatchReady supplies colours.
        applyToolbarColors(-1);
    }

    /**
     * Id 3 is the indeterminate progress dialog shown while track info is fetched; cancelling it
     * cancels the task and drops the pending item. Id 2 is the track-info dialog around a freshly
     * inflated view, filled by onPrepareDialog each time it shows.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return pd;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        );

                return builder.create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the toolbar as an icon, or removed when disabled. Refresh stays only when
     * needRefreshAction is set, and a spinner request made before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding happens earlier, in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that leave handled false, the shuffle entries included, also go to the superclass,
     * whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            // Prefers the service's title, skipping the no-track text, plus the uri of a remote
            // current item. Without a loaded service track it describes the playlist's current
            // item. Empty text falls back to the app name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTitle();

                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, this.shareFallbackId)
                    );
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            // Saves the list position first, then expands the playlist again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and player state are stored on every pause, so a recreated screen scrolls
        // back to the same row.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it copies the trackInfo* snapshot
     * into the view, hiding heading, divider and text of each empty section. For id 3 it starts
     * the fetch that ends in showTrackInfo, a fallback or a failure handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView view;
        View heading;
        View line;

        switch (id) {
            case 2:
                // An empty title shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (view != null) {
                        view.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle : getString(R.string.track_has_no_title)
                        );
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the saved offset applies after the dialog has laid out
                                // its text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams fetch listener statistics only when hasNewMetadata says the uri differs
            // from lastMetadataHtml; otherwise the dialog opens at once with an empty result.
            // Local tracks read tags from the asset file, remote ones from the uri.
            case 3:
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        if (hasNewMetadata(item.uri)) {
                            pendingTrackInfoItem = item;

                            Audio376416StreamStatsCallback listener = new Audio376416StreamStatsCallback(this, item);
                            MetadataTask task = new MetadataTask(listener);

                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        Audio376416TrackInfoCallback listener = new Audio376416TrackInfoCallback(this, item);

                        if (item.isLocal()) {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            infoTask = task;

                            try {
                                String fileName = item.uri;
                                // Assets sit under the playlist folder when one is set: folder
                                // audio and uri a.mp3 give audio/a.mp3.
                                String folder = playlist.folder;

                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio376416TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the failure handler is posted.
                    if (handler != null) {
                        handler.post(new Audio376416TrackInfoFailure(this));
                    }
                }

                break;
        }
    }

    /**
     * Checks the sub-menu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                MenuItem subItem = sub.findItem(
                        shuffleMode == Playlist.PlayOrder.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem subItem = sub.findItem(menuItemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 go on with the stored track index when the first result is granted; other codes
     * go to the superclass. The pending request is cleared afterwards in every case, so a denial
     * ends the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back to the screen refreshes content: EXPANDED status
     * expands again and SAVED reloads the file with a one-day age limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio376416_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info snapshot, pending item, refresh flags and status text under the keys
     * onCreate reads. The info dialog's scroll offset is read from the live view only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    pendingTrackInfoItem
            );
        }

        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent unless it is bound or a bind is pending, binds
     * the cache service, and registers the three local receivers. Each receiver is guarded by null
     * so a second onStart does not register it twice; onStop unregisters and nulls them. Controls
     * are refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent(
                        "com.teldeto.lagusundaniningmeida.audio.action.START",
                        null,
                        this,
                        AudioService.class
                );

                intent.putExtra(
                        "com.teldeto.lagusundaniningmeida.extra.PLAYER_TYPE",
                        0
                );

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.teldeto.lagusundaniningmeida.broadcast.STATE_CHANGED");

            broadcastFilter.addAction(
                    "com.teldeto.lagusundaniningmeida.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            broadcastFilter.addAction("com.teldeto.lagusundaniningmeida.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.teldeto.lagusundaniningmeida.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.teldeto.lagusundaniningmeida.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.teldeto.lagusundaniningmeida.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.teldeto.lagusundaniningmeida.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.broadcast.PLAYLIST_LOADED");

            broadcastFilter.addAction("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached title view
     * and seek bar. The service reference itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio376416_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A real swatch (anything but -1) colours the control bar background; the body text colour
     * then becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service is on this screen's
     * playlist; every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio376416.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.teldeto.lagusundaniningmeida.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.STATE");

                intent.getIntExtra("com.teldeto.lagusundaniningmeida.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is absent or not a PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {
                    // Preparing: the new track's title, the pause button, and progress back to 0.
                    case Preparing:
                        if (Audio376416.this.audioService != null) {
                            setTrackTitle(Audio376416.this.audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (Audio376416.this.seekBar != null) {
                            Audio376416.this.seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: progress reset, play shown, and the title blanked unless it already
                    // reads no-track.
                    case Stopped:
                        if (Audio376416.this.seekBar == null) {
                            Audio376416.this.seekBar = (SeekBar) findViewById(
                                    R.id.seekbar
                            );
                        }

                        if (Audio376416.this.seekBar != null) {
                            Audio376416.this.seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (Audio376416.this.statusText != null) {
                            if (!Audio376416.this.statusText.equals(
                                    Audio376416.this.getString(
                                            R.string.no_track
                                    ))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    case Playing:
                        Audio376416.this.updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: play shown and the time label blinks.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (Audio376416.this.blinkTimer != null) {
                            Audio376416.this.blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so their per-track state follows.
                RecyclerView.Adapter adapter = Audio376416.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.teldeto.lagusundaniningmeida.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio376416.this.seekBar != null) {
                    int position = intent.getIntExtra("com.teldeto.lagusundaniningmeida.extra.SEEK_POSITION", 0);

                    Audio376416.this.seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);

                    setCurrentTimeText(text);
                }

            } else if ("com.teldeto.lagusundaniningmeida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.teldeto.lagusundaniningmeida.extra.NOW_PLAYING_TEXT");

                // Empty text shows no-track. While stopped, a title other than no-track is blanked
                // instead of updated, as in the Stopped branch.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio376416.this.getString(R.string.no_track);
                } else if (Audio376416.this.audioService != null) {
                    AudioService.PlayerState playerState = Audio376416.this.audioService.getState();

                    if (playerState == AudioService.PlayerState.Stopped) {
                        if (Audio376416.this.statusText != null) {
                            if (!Audio376416.this.statusText.equals(Audio376416.this.getString(
                                    R.string.no_track
                            ))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);

            } else if (!"com.teldeto.lagusundaniningmeida.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.teldeto.lagusundaniningmeida.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.teldeto.lagusundaniningmeida.extra.ERROR_MESSAGE"
                    );

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's, apply the stored modes again, resync the service and redraw; LOADED also saves
     * it, refreshes the controls and restarts blinking when paused. NOT_LOADED falls back to
     * expanding, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows this screen when it
                // exists and has either no playlist or the same playlist as the old one.
                boolean serviceFollowsPlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceFollowsPlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = Audio376416.this.getRepeatMode();
                Playlist.PlayOrder currentShuffleMode = Audio376416.this.getShuffleMode();
                Playlist loadedPlaylist = Audio376416_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio376416.this.playlist = loadedPlaylist;
                    Audio376416.this.playlist.repeatMode = currentRepeatMode;
                    Audio376416.this.playlist.playOrder = currentShuffleMode;
                    syncServicePlaylist(Audio376416.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // A service that was on the old list is pointed at the new one directly, after
                    // syncServicePlaylist.
                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollowsPlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceFollowsPlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = Audio376416.this.getRepeatMode();
                Playlist.PlayOrder currentShuffleMode = Audio376416.this.getShuffleMode();
                Playlist storedPlaylist = Audio376416_PlaylistManager.getCurrentPlaylist();

                if (storedPlaylist != null) {
                    Audio376416.this.playlist = storedPlaylist;
                    Audio376416.this.playlist.repeatMode = currentRepeatMode;
                    Audio376416.this.playlist.playOrder = currentShuffleMode;

                    syncServicePlaylist(Audio376416.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceFollowsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.teldeto.lagusundaniningmeida.Audio376416.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.teldeto.lagusundaniningmeida.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.teldeto.lagusundaniningmeida.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.teldeto.lagusundaniningmeida.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and, when
     * the player service is known, with playback. It returns true if any entry changed, and
     * onPostExecute then redraws the list. owner must be set before execute; the pass reads
     * activity fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio376416 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = owner.playlist;
            boolean updated = false;

            if (playlist != null && owner.audioCacheService != null) {
                // allowDownload decides whether downloaded files count; autoFetch puts QUEUED
                // entries back into the download queue.
                boolean allowDownload = CacheSettings.isEnabled();
                boolean autoFetch = CacheSettings.isAutoFetch();

                if (owner.audioService != null) {
                    boolean playlistIsCurrent =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() is used as the now-playing item when the service is on
                    // another list.
                    AudioItem nowPlaying = playlistIsCurrent
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = owner.playlist.size();

                    for (int ix = 0; ix < itemCount && !isCancelled(); ix++) {
                        AudioItem item = owner.playlist.getItem(ix);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);

                            if (owner.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);

                                // A pinned entry stays marked downloaded only if downloads are
                                // allowed and its file exists: a pinned entry whose file is gone
                                // gets setDownloaded(false). An unpinned DOWNLOADED entry is
                                // marked downloaded again or reset to NONE by the same test.
                                if (cacheItem.pinned) {
                                    if (!(allowDownload && owner.cachedFileExists(cacheItem.key))) {
                                        owner.audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowDownload && owner.cachedFileExists(cacheItem.key)) {
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // QUEUED entries are queued again when auto-fetch is on; a PLAYING
                                // or STREAMING entry that is not the item now playing in this list
                                // becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (autoFetch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isNowPlaying)) {
                                    owner.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The now-playing item gets STREAMING or PLAYING while playing and
                            // PAUSED while paused, whether or not the cache tracked it before.
                            if (playlistIsCurrent && isNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only file reconciliation runs, with the same
                    // tests as above.
                    int itemCount = owner.playlist.size();

                    for (int ix = 0; ix < itemCount && !isCancelled(); ix++) {
                        AudioItem item = owner.playlist.getItem(ix);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (owner.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);

                                if (cacheItem.pinned) {
                                    if (allowDownload && owner.cachedFileExists(cacheItem.key)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (allowDownload && owner.cachedFileExists(cacheItem.key)) {
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(
                    updated
            );
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
