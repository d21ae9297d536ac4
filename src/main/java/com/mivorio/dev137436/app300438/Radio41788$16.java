package com.mivorio.dev137436.app300438;

final class Radio41788$16 implements TrackInfoCallback {
    final Radio41788 radio;
    final AudioItem item;

    Radio41788$16(final Radio41788 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Title and description always come from the item. Artist, album and year come from info, or
     * are blanked when info is null. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.radio.removeDialog(3);
        Radio41788.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if(info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio41788.updateTrackInfoFields(this.radio);
        this.radio.trackInfoShowing = true;
        Radio41788.prepareTrackInfo(this.radio);
        this.radio.showDialog(2);
    }
}
