/*
 * Shows the track-info dialog with only the item's own title and description, leaving artist,
 * album, year and shoutcast blank. It follows the same steps as the null-result case of
 * Audio376416TrackInfoCallback, but clears the pending item before filling the fields.
 */
package com.teldeto.lagusundaniningmeida;

final class Audio376416TrackInfoFallback implements Runnable {

    final Audio376416 owner;
    final AudioItem item;

    Audio376416TrackInfoFallback(final Audio376416 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio376416.clearInfoTask(owner);
        Audio376416.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio376416.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
