/*
 * Keeps a screen's tracks in order with a current index, a play order and a repeat mode, and moves
 * through them with advance and previous, which both go through step; under SHUFFLE a separate
 * list of item indexes, built lazily by shuffle, decides the sequence. PlaylistBuilder and
 * PlaylistExpander both build one from parallel string arrays (files, titles, descriptions,
 * types); the expander also opens each "playlist" entry as a PLS or M3U file from assets or over
 * http(s). PlaylistStore saves and loads it as JSON through toJson and fromJson, and tracks its
 * progress in a volatile mode. The expander reads bundled files through the static assets field,
 * which the PlaylistBuilder constructor sets, so a builder must have been constructed first.
 */
package com.teldeto.lagusundaniningmeida;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's ordered list of AudioItems with its current track, play order and repeat mode, plus the
 * builder that makes it from the resource arrays, the expander that turns .m3u/.pls entries into their
 * tracks, and the store that saves and loads it as JSON in the app's files.
 */
public class Playlist {

    private static final String TAG = "Playlist";
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)\\s*=(.*)");

    /** The app's assets, where the expander reads bundled .m3u/.pls files (set by each PlaylistBuilder). */
    private static AssetManager assets;

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user's next; AUTOMATIC: the player's end of track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Where a playlist comes from: AUTOMATIC is made by the app from its resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    /**
     * Derived from name in the constructor, but fromJson replaces it with the stored value.
     */
    public String folder;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and restored with the playlist; nothing in the navigation here reads it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * These four texts come from PlaylistExpander and make the round trip through JSON.
     */
    public String info = "";
    public String tags = "";
    public String notes = "";
    public String extras = "";

    private final List<AudioItem> items;
    /**
     * Is -1 for an empty list; setCurrentIndex accepts any value, so readers check it with
     * isValidIndex.
     */
    private int currentIndex;
    /** The shuffled play order (item indexes), null until shuffled. */
    private List<Integer> order;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(name);
        // A copy, so later additions to a builder's list do not change a built playlist.
        this.items = new ArrayList<>(items);
        // Starts at the first stored item, not at the first position of a shuffled order; shuffle
        // moves that item to the front.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check; with an out-of-range index getCurrentItem returns null, and the next
        // step jumps to the first position of the play order.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Throws on an index outside the list; AudioListAdapter.getItem checks isValidIndex first.
        return items.get(index);
    }

    public int indexOf(AudioItem item) {
        // Matches by source and URI through AudioItem.isSameAs; with duplicates the first match
        // wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares the URI alone, so an asset and a remote track with the same string both
            // match.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String uriAt(int index) {
        return items.get(index).uri;
    }

    /** Moves to the next track by the play order and repeat mode; false when there is none. */
    public boolean advance(AdvanceMode mode) {
        // At the end of a track under ONE_TRACK, the index stays put and true is returned so that
        // the player restarts the same track; a MANUAL next still moves on, and at the list's ends
        // it stops as with OFF.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track by the play order and repeat mode; false when there is none. */
    public boolean previous() {
        return step(-1);
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // With 4 items and current 2, a shuffle of [3, 0, 2, 1] becomes [3, 0, 1] and then [2, 3,
        // 0, 1].
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove by value; remove(int) would take out the element
            // at that position instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The same playlist (same id and name), whatever its content. */
    public boolean isSameAs(Playlist other) {
        // Objects.equals lets two null ids or names count as equal.
        return other != null && Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    /** The same playlist with the same tracks, play order, repeat mode and current track. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) other;
        // hasSameTracks compares the tracks in play order, and the loop below compares them in
        // stored order, so both orders must agree.
        if (!isSameAs(p) || !folder.equals(p.folder) || playOrder != p.playOrder || repeatMode != p.repeatMode
                || currentIndex != p.currentIndex || !hasSameTracks(p)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameTracks(Playlist other) {
        // Two playlists with the same items, shuffled into different orders, differ here.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(indexAt(i)).isSameAs(other.items.get(other.indexAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /** True when the screen's track types hold a "playlist" entry for the expander. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // Scans up to the shorter of the two arrays; the files array is read only for its length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Logs the playlists the two playlist managers hold. */
    public static void dump() {
        // Writes one debug line with each manager's playlist as name, size and current index, or
        // "none".
        Log.d(TAG, "Audio376415: " + describe(Audio376415_PlaylistManager.getLoadedPlaylist())
                + "; Audio376416: " + describe(Audio376416_PlaylistManager.getCurrentPlaylist()));
    }

    private static String describe(Playlist p) {
        return p == null ? "none" : p.name + ", " + p.size() + " tracks, current " + p.currentIndex;
    }

    private boolean shuffled() {
        return playOrder == PlayOrder.SHUFFLE;
    }

    /** The item index at a position of the play order. */
    private int indexAt(int position) {
        // Under SHUFFLE with no order built yet, a position maps to the same item index.
        return shuffled() && order != null ? order.get(position) : position;
    }

    private boolean step(int direction) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Building the order lazily lets playOrder be switched to SHUFFLE after the playlist was
        // made.
        if (shuffled() && order == null) {
            shuffle();
        }
        // With no valid current track, the first track of the play order is chosen and direction
        // is ignored.
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        // Under shuffle, the current item's place in the order is looked up and then moved by one.
        int position = (shuffled() ? order.indexOf(currentIndex) : currentIndex) + direction;
        if (position < 0 || position >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps around: with n = 5, position -1 becomes 4 and position 5 becomes 0.
            position = (position + n) % n;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // These key names must match those that fromJson reads.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("source", item.source.name()));
        }
        JSONObject json = new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("playOrder", playOrder.name()).put("repeatMode", repeatMode.name())
                .put("playerState", playerState.name()).put("currentIndex", currentIndex)
                .put("info", info).put("tags", tags).put("notes", notes).put("extras", extras)
                .put("items", tracks);
        // The order is written only after it has been built; fromJson then leaves it null.
        if (order != null) {
            json.put("order", new JSONArray(order));
        }
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // getString and getJSONArray throw JSONException on a missing key, and each valueOf throws
        // IllegalArgumentException on an unknown name; PlaylistStore.read catches both.
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"), t.getString("description"),
                    AudioItem.Source.valueOf(t.getString("source")));
            item.album = t.getString("album");
            item.artist = t.getString("artist");
            item.year = t.getString("year");
            items.add(item);
        }
        Playlist p = new Playlist(json.getString("id"), json.getString("name"), items);
        p.folder = json.getString("folder");
        p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
        // Replaces the index the constructor chose, so the saved current track comes back.
        p.currentIndex = json.getInt("currentIndex");
        p.info = json.getString("info");
        p.tags = json.getString("tags");
        p.notes = json.getString("notes");
        p.extras = json.getString("extras");
        JSONArray order = json.optJSONArray("order");
        if (order != null) {
            p.order = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                p.order.add(order.getInt(i));
            }
        }
        return p;
    }

    private static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Strips a UTF-8 byte order mark from the first line, so that the "[playlist]"
                // header and the first M3U entry compare as plain text.
                lines.add(lines.isEmpty() ? line.replace("\uFEFF", "") : line);
            }
        }
        return lines;
    }

    /** The part of a playlist's name before its last '/': its folder under assets/. */
    private static String folderOf(String name) {
        // "music/rock/list" gives "music/rock"; "list" gives "".
        return name.lastIndexOf('/') < 0 ? "" : name.substring(0, name.lastIndexOf('/'));
    }

    private static boolean isUrl(String s) {
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /** A bundled file's path under assets/: file inside folder (null or "" for none). */
    static String assetPath(String folder, String file) {
        // ("music", "a.mp3") gives "music/a.mp3".
        return folder == null || folder.isEmpty() ? file : folder + "/" + file;
    }

    /** An http(s) connection to url with 15 s connect and read timeouts; another scheme is refused. */
    static HttpURLConnection openHttp(URL url) throws IOException {
        String scheme = url.getProtocol();
        // Turns away schemes such as file or ftp, so the cast below meets only an HTTP connection.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IOException("Not an http(s) URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    /** Copies in to out, to the end of in (closes neither). */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Writes just the n bytes each read returns, since a chunk may fill only part of the
        // buffer.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /** Makes a playlist from a screen's four resource arrays. */
    public static class PlaylistBuilder {
        public String id = "";
        /** The built playlist's name; the part before its last '/' is its folder under assets/. */
        public String storageKey = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // Uses the application context's AssetManager, which the static field keeps after this
            // builder is gone.
            assets = context.getApplicationContext().getAssets();
        }

        /**
         * The arrays are parallel: the other three must be at least as long as files; repeated
         * calls keep appending.
         */
        public PlaylistBuilder fromResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                // AudioItem.Source.fromType maps a "playlist" type to REMOTE, so this builder
                // keeps such entries as single tracks.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // storageKey becomes the name, so its part before the last '/' becomes the folder.
            Playlist playlist = new Playlist(id, storageKey, items);
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            // Shuffling at build time puts the first item, the current one, at the front of the
            // order.
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Makes a playlist from the resource arrays, replacing each .m3u/.pls entry by its tracks. */
    public static class PlaylistExpander {
        public String info = "";
        public String tags = "";
        public String notes = "";
        public String extras = "";
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Runs on the caller's thread; the volatile flags let another thread call cancel,
            // which stops the loop before the next entry.
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if ("playlist".equals(types[i])) {
                        addPlaylistTracks(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.Source.fromType(types[i])));
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot expand " + name, e);
                failed = true;
            } finally {
                running = false;
                // Marked done even after a failure or cancel, so isPending stays false from then
                // on.
                done = true;
            }
            return this;
        }

        /** The expanded playlist, or null when a playlist entry could not be read. */
        public Playlist build() {
            // A cancelled expansion still builds, with the tracks added before it stopped.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.info = info;
            playlist.tags = tags;
            playlist.notes = notes;
            playlist.extras = extras;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True only before addTracks has started, and only if cancel was not called.
            return !running && !done && !cancelled;
        }

        private void addPlaylistTracks(String file, String description) throws IOException {
            boolean remote = isUrl(file);
            List<String> lines;
            // A remote playlist file is fetched over http(s); a bundled one is read from the
            // folder of this playlist's name.
            if (remote) {
                HttpURLConnection connection = openHttp(new URL(file));
                try {
                    lines = readLines(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                lines = readLines(assets.open(assetPath(folderOf(name), file)));
            }
            // The first line "[playlist]", trimmed and in any case, marks a PLS file; anything
            // else is read as M3U or a plain list.
            if (!lines.isEmpty() && lines.get(0).trim().equalsIgnoreCase("[playlist]")) {
                // Sorting by entry number puts File2 before File10 whatever the line order; a File
                // without a matching Title gets null and the fallback title.
                TreeMap<Integer, String> uris = new TreeMap<>();
                Map<Integer, String> titles = new HashMap<>();
                for (String line : lines) {
                    Matcher m = PLS_LINE.matcher(line.trim());
                    if (m.matches()) {
                        int n = Integer.parseInt(m.group(2));
                        (m.group(1).equalsIgnoreCase("file") ? uris : titles).put(n, m.group(3).trim());
                    }
                }
                for (Map.Entry<Integer, String> entry : uris.entrySet()) {
                    addEntry(file, remote, entry.getValue(), titles.get(entry.getKey()), description);
                }
            } else {
                String title = null;
                for (String line : lines) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" gives the title "Artist - Song" for the next
                    // entry; without a comma it gives none.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        addEntry(file, remote, line, title, description);
                        // A title applies to one entry, so it is reset before the next entry.
                        title = null;
                    }
                }
            }
        }

        /** A track of a playlist file: a URL is remote, a relative name a bundled file (or, in a remote
         * playlist, a URL next to it). */
        private void addEntry(String playlistFile, boolean remotePlaylist, String entry, String title,
                String description) throws IOException {
            String uri = !isUrl(entry) && remotePlaylist ? new URL(new URL(playlistFile), entry).toString() : entry;
            if (title == null || title.isEmpty()) {
                // Falls back to the last path segment, e.g. "a.mp3".
                title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            items.add(new AudioItem(uri, title, description,
                    isUrl(uri) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET));
        }
    }

    /** Saves a playlist to, and loads one from, a JSON file in the app's files, with the save time. */
    public static class PlaylistStore {

        public enum SaveMode { IDLE, READING, WRITING, CANCELLED, FAILED }

        /**
         * Volatile so that a thread polling isReading or isWriting sees the worker's changes.
         */
        public volatile SaveMode mode = SaveMode.IDLE;
        /** When the playlist was saved (millis). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void write(Context context, String fileName) throws IOException {
            mode = SaveMode.WRITING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // The timestamp is an extra key beside the playlist's fields; fromJson ignores it.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw failure(e);
            }
            // Reached only when the write succeeded; failure has already set FAILED.
            finish();
        }

        /** Reads a saved playlist; a missing file throws FileNotFoundException. */
        public void read(Context context, String fileName) throws IOException {
            mode = SaveMode.READING;
            try {
                // Joining with newlines keeps the JSON text valid, whatever its line breaks.
                String text = TextUtils.join("\n", readLines(context.openFileInput(fileName)));
                // A cancel during the read keeps the earlier playlist and leaves the mode
                // CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // A file without a timestamp fails the whole read with FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // An IOException is rethrown as it is, so a missing file still reaches the caller
                // as FileNotFoundException.
                throw failure(e);
            }
            finish();
        }

        public Playlist toPlaylist(Context context) {
            // The playlist given to the constructor or the one last read; null for a new store
            // before any read.
            return playlist;
        }

        public boolean isReading() {
            return mode == SaveMode.READING;
        }

        public boolean isWriting() {
            return mode == SaveMode.WRITING;
        }

        public boolean isCancelled() {
            return mode == SaveMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == SaveMode.FAILED;
        }

        private void finish() {
            // Keeps CANCELLED, so a cancel made during the work stays visible after it ends.
            if (mode != SaveMode.CANCELLED) {
                mode = SaveMode.IDLE;
            }
        }

        private IOException failure(Exception e) {
            mode = SaveMode.FAILED;
            // JSONException and IllegalArgumentException are wrapped, so callers handle
            // IOException alone.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }
}
