/*
 * When track info arrives, closes dialog 3, fills the activity's track-info fields from the item
 * and the received data, then shows dialog 2.
 */
package com.teldeto.lagusundaniningmeida;

final class Audio376415TrackInfoCallback
	implements TrackInfoCallback {
	final Audio376415 activity;
    final AudioItem item;

    Audio376415TrackInfoCallback(Audio376415 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio376415.clearInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank instead.
        if(trackinfo != null) {
	        activity.trackInfoArtist = trackinfo.artist;
	        activity.trackInfoAlbum = trackinfo.album;
	        activity.trackInfoYear = trackinfo.year;
        } else {
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio376415.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The pending item is cleared only after all fields are set, just before dialog 2 is
        // shown.
        Audio376415.clearPendingTrackInfoItem(activity);
        activity.showDialog(2);
    }
}
