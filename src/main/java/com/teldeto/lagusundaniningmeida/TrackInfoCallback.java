package com.teldeto.lagusundaniningmeida;

/** Receives, on the main thread, the tags an AssetInfoTask or a RemoteInfoTask read. */
public interface TrackInfoCallback {

    /** The file's tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
