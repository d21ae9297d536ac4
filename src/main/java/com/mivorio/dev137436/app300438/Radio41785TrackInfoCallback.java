/*
 * Takes a TrackInfo lookup result for one item, drops the activity's pending lookup, fills its
 * track-info fields and opens dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class Radio41785TrackInfoCallback implements TrackInfoCallback {
    final Radio41785 outer;
    final AudioItem track;

    Radio41785TrackInfoCallback(Radio41785 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 goes first, so it is not left open behind dialog 2.
        outer.removeDialog(3);
        outer.infoTask = null; outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = track.title;
        // A null result blanks artist, album and year, so an earlier item's values never remain;
        // title and description always come from the item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path never has Shoutcast text, so it is always blank.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
