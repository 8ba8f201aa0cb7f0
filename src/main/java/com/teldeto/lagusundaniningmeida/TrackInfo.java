package com.teldeto.lagusundaniningmeida;

import android.media.MediaMetadataRetriever;

/** A track's tags (artist, album, year) as read from its file; a tag the file lacks is null. */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the file the retriever has been given. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
