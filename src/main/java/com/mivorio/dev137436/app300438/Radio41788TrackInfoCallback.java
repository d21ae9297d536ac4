package com.mivorio.dev137436.app300438;

/**
 * Takes a TrackInfo lookup result for one item, clears Radio41788's pending task and item, fills
 * its track fields and opens dialog 2.
 */
final class Radio41788TrackInfoCallback implements TrackInfoCallback {
    final Radio41788 radio;
    final AudioItem item;

    Radio41788TrackInfoCallback(final Radio41788 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.radio.removeDialog(3);
        // Both pending references are cleared together, so neither outlives the finished lookup.
        this.radio.trackInfoTask = null; this.radio.trackInfoItem = null;
        this.radio.trackTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving an earlier item's values;
        // title and description always come from the item.
        if(info != null) {
            this.radio.trackArtist = info.artist;
            this.radio.trackAlbum = info.album;
            this.radio.trackYear = info.year;
        }
        else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        // Scroll goes back to 0 so an earlier item's position is not reused.
        this.radio.scrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
