package com.teldeto.lagusundaniningmeida;

final class Audio376415Closure17
	implements TrackInfoCallback {
	final Audio376415 activity;
    final AudioItem item;

    Audio376415Closure17(Audio376415 audio376415, AudioItem audioitem) {
        activity = audio376415;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio376415.access$5300(activity);
        activity.trackInfoTitle = item.title;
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
        Audio376415.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio376415.access$5500(activity);
        activity.showDialog(2);
    }
}
