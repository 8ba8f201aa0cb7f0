/*
 * Fills the owner's track-info fields from the item and the lookup result, then swaps dialog 3 for
 * dialog 2. Title and description always come from the item; artist, album and year are blank when
 * the result is null, and the shoutcast field is always blank.
 */
package com.teldeto.lagusundaniningmeida;

final class Audio376416TrackInfoCallback implements TrackInfoCallback {

    final Audio376416 owner;
    final AudioItem item;

    Audio376416TrackInfoCallback(final Audio376416 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removed first, so it is gone before dialog 2 is shown at the end.
        owner.removeDialog(3);
        Audio376416.clearInfoTask(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio376416.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Cleared only after the fields are filled, just before the dialog is shown.
        Audio376416.clearPendingTrackInfoItem(owner);
        owner.showDialog(2);
    }

}
