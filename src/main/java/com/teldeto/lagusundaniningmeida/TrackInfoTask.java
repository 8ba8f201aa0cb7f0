package com.teldeto.lagusundaniningmeida;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of one track's file (its source S) for the track-info dialog: AssetInfoTask, RemoteInfoTask. */
abstract class TrackInfoTask<S> extends InfoTask<S, TrackInfo> {

    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Gives the retriever the source's file. */
    abstract void setSource(MediaMetadataRetriever retriever, S source);

    /** Frees the source once read (nothing to free by default). */
    void close(S source) throws IOException {
    }

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(S... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing left to free
            }
            try {
                close(sources[0]);
            } catch (IOException ignored) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
