/*
 * Takes a TrackInfo lookup result for one item, clears Radio41786's pending task and track, fills
 * its track fields and opens dialog 2.
 */
package com.mivorio.dev137436.app300438;

final class Radio41786TrackInfoCallback implements TrackInfoCallback {
    final Radio41786 owner;
    final AudioItem item;

    Radio41786TrackInfoCallback(Radio41786 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Both pending references are dropped together, so neither outlives the finished lookup.
        this.owner.pendingTask = null; this.owner.pendingTrack = null;
        this.owner.trackTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping an earlier item's
        // values; title and description always come from the item.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // Reset to 0 so the dialog does not reuse an earlier item's scroll position.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
