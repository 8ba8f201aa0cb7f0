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
        Audio376416.access$5300(owner);
        Audio376416.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio376416.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
