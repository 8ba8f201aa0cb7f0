package com.teldeto.lagusundaniningmeida;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a Service that plays the tracks of its Playlist with a MediaPlayer, bundled tracks from the assets,
 * remote ones from their downloaded copy when the download cache holds one, else from their URL. The screens bind
 * to it (action START), start it with the actions PLAY, PAUSE, STOP, NEXT and PREVIOUS, and follow it through its
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.teldeto.lagusundaniningmeida.audio.action.";
    private static final String BROADCAST = "com.teldeto.lagusundaniningmeida.broadcast.";
    private static final String EXTRA = "com.teldeto.lagusundaniningmeida.extra.";

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** Where (in milliseconds) the track being prepared starts. */
    public int startIndex;

    private boolean autoStart = true;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The folder of the playlist the current item was prepared from (bundled files of two screens share names). */
    private String currentFolder;
    private PlayerState state = PlayerState.Stopped;
    private boolean streaming;
    private int playerType;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** A playlist manager loaded a playlist: a PLAY waiting for it plays its track now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            // The manager calls from its worker thread, so the call is posted to the main looper,
            // where all player state is touched.
            service.handler.post(() -> service.playLoaded(loaded));
        }
    }

    /**
     * A playlist manager expanded a playlist (it passes the expanded one). Nothing to do here: the screen hands
     * the expanded playlist over with setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after handler exists, so a static call never finds a service with a null
        // handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous player type when the bind intent has none.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // a newer command replaces a PLAY still waiting for its playlist (a PLAY that waits sets it again)
        pendingPlaylistId = null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // Defaults to the held playlist's current track, else the first.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY naming a playlist other than the held one waits for it to load. No id, or the
            // same id, plays from the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA + "TITLE"),
                        (PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                autoStart = true;
                prepare(playlist.getCurrentItem());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                autoStart = true;
                prepare(playlist.getCurrentItem());
            }
        }
        // The system does not recreate the service on its own after its process is killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the track being prepared starts playing once it is ready (else it waits, paused). */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The track the player holds (null before the first). */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Whether the track plays from its URL rather than from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether a track is ready in the player (playing or paused). */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public int getPosition() {
        // -1 while nothing is prepared; the player is null once stopped.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        } else if (state == PlayerState.Preparing) {
            startIndex = position;
        }
    }

    /** The now-playing text: the title of the track the player holds. */
    public String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced by prepare are ignored.
        if (mp != player) {
            return;
        }
        // Reset after use, so the next track starts from 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        if (autoStart) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // When advance returns false, the list has ended; stop also stops the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            autoStart = true;
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem.title);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition());
            broadcast(intent);
        }
    }

    /** Plays the playlist's track at index; the track already in the player goes on (resumes when paused). */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index out of range falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        autoStart = true;
        // Same item from the same folder: no new prepare. A paused track resumes, and a playing or
        // preparing one goes on.
        if (player != null && item.isSameAs(currentItem) && playlist.folder.equals(currentFolder)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        prepare(item);
    }

    /** A PLAY for a playlist the service does not hold: has the screen's manager load it, then plays its track. */
    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        try {
            // If the screen's load intent was cancelled, nothing will load, so the wait ends and a
            // failure is reported.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            fail(title);
        }
    }

    private void playLoaded(Playlist loaded) {
        // Only the playlist with the awaited id is taken. Any later command clears
        // pendingPlaylistId, so a late load is ignored.
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        }
    }

    private void prepare(AudioItem item) {
        // Releases the old player first; its late callbacks fail the mp != player checks.
        release();
        currentItem = item;
        currentFolder = playlist.folder;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isLocal()) {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                // hence the try-with-resources.
                try (AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                streaming = false;
            } else {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
                // With no cache map, or the item not cached, the track plays from its URL.
                streaming = cacheMap == null || !cacheMap.isCached(item.uri);
                player.setDataSource(streaming ? item.uri : cacheMap.getFilePath(item.uri));
            }
        } catch (IOException e) {
            // fail stops the service and broadcasts the error, so no Preparing state is sent.
            fail(item.title);
            return;
        }
        // The broadcasts go out before prepareAsync, so screens show the new title while it
        // buffers.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle());
        broadcast(text);
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // The track being prepared will wait, paused, once it is ready.
            autoStart = false;
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Stops, then tells the screens that the track could not play (after Stopped, so that its message stays). */
    private void fail(String title) {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        broadcast(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so holders of the playlist can read the state too.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
