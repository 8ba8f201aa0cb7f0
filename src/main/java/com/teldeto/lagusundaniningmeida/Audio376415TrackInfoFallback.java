/*
 * Shows the track-info dialog for an item without fetched metadata: closes dialog 3, clears the
 * info task and pending item, and fills only title and description from the item.
 */
package com.teldeto.lagusundaniningmeida;

final class Audio376415TrackInfoFallback implements Runnable {
    final Audio376415 activity;
    final AudioItem item;

    Audio376415TrackInfoFallback(Audio376415 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio376415.clearInfoTask(activity);
        Audio376415.clearPendingTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values left from an earlier track don't
        // show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio376415.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
