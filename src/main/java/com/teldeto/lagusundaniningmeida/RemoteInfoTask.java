package com.teldeto.lagusundaniningmeida;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file, given its URL, for the track-info dialog. */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
