package com.mivorio.dev137436.app300438;

final class Radio41792TrackInfoCallback implements TrackInfoCallback {
    final AudioItem val$item;
    final Radio41792 this$0;

    Radio41792TrackInfoCallback(Radio41792 radio41792, AudioItem audioitem) {
        this$0 = radio41792;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are emptied rather than kept from the
        // previous item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // All fields are set before showDialog(2).
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
